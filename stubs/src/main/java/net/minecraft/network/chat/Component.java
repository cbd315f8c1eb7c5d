// Stand-in for the host (Minecraft): chat text: literal text or a translation key with arguments, a style and siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.List;
import java.util.StringJoiner;

public interface Component extends Message, FormattedText {
    Style getStyle();
    ComponentContents getContents();
    List<Component> getSiblings();

    /** The literal text, or the translation key followed by its arguments as "key(arg1, arg2)" (no language is loaded), then the siblings. */
    @Override default String getString() {
        StringBuilder b = new StringBuilder();
        ComponentContents c = getContents();
        if (c instanceof PlainTextContents p) b.append(p.text());
        else if (c instanceof TranslatableContents t) {
            b.append(t.getKey());
            if (t.getArgs().length > 0) {
                StringJoiner j = new StringJoiner(", ", "(", ")");
                for (Object a : t.getArgs()) j.add(a instanceof Component comp ? comp.getString() : String.valueOf(a));
                b.append(j);
            }
        }
        for (Component s : getSiblings()) b.append(s.getString());
        return b.toString();
    }

    static MutableComponent empty() { return literal(""); }
    static MutableComponent literal(String text) { return MutableComponent.create(new PlainTextContents(text)); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
}
