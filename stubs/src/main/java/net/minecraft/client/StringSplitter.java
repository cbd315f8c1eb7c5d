// Stand-in for the host (Minecraft): measures and wraps text at a fixed width per character.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) { this.charWidth = charWidth; }

    /**
     * Every character counts as charWidth, and a § with the character after it counts as nothing;
     * the real splitter asks a width provider for each code point and style.
     */
    public float stringWidth(String text) {
        int chars = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) { i++; continue; }
            chars++;
        }
        return (float) chars * charWidth;
    }

    public String plainHeadByWidth(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) { i++; continue; }
            width += charWidth;
            if (width > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (stringWidth(rest) > maxWidth) {
                String head = plainHeadByWidth(rest, maxWidth);
                int space = head.lastIndexOf(' ');
                if (space > 0 && rest.charAt(head.length()) != ' ') head = head.substring(0, space);
                if (head.isEmpty()) head = rest.substring(0, 1);
                lines.add(FormattedText.of(head, style));
                rest = rest.substring(head.length());
                if (rest.startsWith(" ")) rest = rest.substring(1);
            }
            lines.add(FormattedText.of(rest, style));
        }
        return lines;
    }
}
