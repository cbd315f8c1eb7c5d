// Stand-in for the host (Minecraft): GUI drawing calls; nothing is drawn, but the pose stack and text advances are real.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft) { this.minecraft = minecraft; }

    public PoseStack pose() { return pose; }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }

    /**
     * This and the other void draw calls below do nothing, where the real class draws; drawString
     * only works out an end x from the font width.
     */
    public void setColor(float red, float green, float blue, float alpha) { }

    public void fill(int minX, int minY, int maxX, int maxY, int color) { }

    public void renderOutline(int x, int y, int width, int height, int color) { }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) { }

    public void blit(ResourceLocation atlas, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) { }

    public void renderItem(ItemStack stack, int x, int y) { }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) { }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) { }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) { }
}
