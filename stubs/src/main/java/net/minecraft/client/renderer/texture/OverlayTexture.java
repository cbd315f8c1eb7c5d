// Stand-in for the host (Minecraft): the packed overlay coordinates passed to item and model rendering.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** u 0, v 10: no hurt or white flash overlay. */
    public static final int NO_OVERLAY = 10 << 16;
}
