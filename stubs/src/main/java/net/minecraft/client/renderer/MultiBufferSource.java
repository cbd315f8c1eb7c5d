// Stand-in for the host (Minecraft): where render calls put their vertices; nothing is kept.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
