// Stand-in for the host (Minecraft): a piece of text (with styles).
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    /** Text in one style (Style.EMPTY for plain text). */
    static FormattedText of(String text, Style style) { return Component.literal(text).setStyle(style); }
}
