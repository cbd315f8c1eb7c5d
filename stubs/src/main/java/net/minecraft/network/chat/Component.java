// Stand-in for the host (Minecraft): chat text: literal text or a translation key with arguments, a style and siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface Component extends Message, FormattedText {
    Style getStyle();
    ComponentContents getContents();
    List<Component> getSiblings();

    /** The literal text, or the translation in the loaded language (the fallback or the key when it has none) with its arguments formatted in, then the siblings. */
    @Override default String getString() {
        StringBuilder b = new StringBuilder();
        ComponentContents c = getContents();
        if (c instanceof PlainTextContents p) b.append(p.text());
        else if (c instanceof TranslatableContents t) b.append(format(t));
        for (Component s : getSiblings()) b.append(s.getString());
        return b.toString();
    }

    /** %s and %1$s take the arguments in turn or by number, %% is a percent sign; any other format, or a missing argument, shows the text as it stands. */
    private static String format(TranslatableContents t) {
        String text = Language.getInstance().getOrDefault(t.getKey(), t.getFallback() != null ? t.getFallback() : t.getKey());
        StringBuilder b = new StringBuilder();
        Matcher m = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)").matcher(text);
        int end = 0, next = 0;
        while (m.find()) {
            b.append(text, end, m.start());
            end = m.end();
            if ("%".equals(m.group(2)) && m.group(1) == null) { b.append('%'); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (!"s".equals(m.group(2)) || index < 0 || index >= t.getArgs().length) return text;
            Object a = t.getArgs()[index];
            b.append(a instanceof Component comp ? comp.getString() : String.valueOf(a));
        }
        return b.append(text.substring(end)).toString();
    }

    static MutableComponent empty() { return literal(""); }
    static MutableComponent literal(String text) { return MutableComponent.create(new PlainTextContents(text)); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
}
