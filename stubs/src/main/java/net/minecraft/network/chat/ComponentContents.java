// Stand-in for the host (Minecraft): what a component holds besides style and siblings (literal text, translation key...).
package net.minecraft.network.chat;

public interface ComponentContents {
}
