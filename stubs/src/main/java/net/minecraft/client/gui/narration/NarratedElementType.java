// Stand-in for the host (Minecraft): kinds of narrated text.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
