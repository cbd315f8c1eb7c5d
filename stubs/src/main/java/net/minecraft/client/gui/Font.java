// Stand-in for the host (Minecraft): text measuring with a fixed width of 6 px a character.
package net.minecraft.client.gui;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public int width(String text) { return text == null ? 0 : (int) splitter.stringWidth(text); }

    public int width(FormattedText text) { return width(text.getString()); }

    public String plainSubstrByWidth(String text, int maxWidth) { return splitter.plainHeadByWidth(text, maxWidth); }

    public StringSplitter getSplitter() { return splitter; }
}
