// Stand-in for the host (Minecraft): an element that can describe itself for narration.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    void updateNarration(NarrationElementOutput output);
}
