// Stand-in for the host (Minecraft): saves and sends components (contents, arguments, style, siblings) as NBT.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public class ComponentSerialization {
    /**
     * This stub's flat codec stores the component as an NBT compound; the host's flat codec holds
     * it as a JSON string.
     */
    public static final Codec<Component> FLAT_CODEC = CompoundTag.CODEC.xmap(ComponentSerialization::fromTag, ComponentSerialization::toTag);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
        ByteBufCodecs.COMPOUND_TAG.map(ComponentSerialization::fromTag, ComponentSerialization::toTag).cast();

    private static CompoundTag toTag(Component c) {
        CompoundTag tag = new CompoundTag();
        if (c.getContents() instanceof TranslatableContents t) {
            tag.putString("translate", t.getKey());
            if (t.getFallback() != null) tag.putString("fallback", t.getFallback());
            ListTag args = new ListTag();
            for (Object a : t.getArgs()) args.add(toTag(a instanceof Component ac ? ac : Component.literal(String.valueOf(a))));
            if (!args.isEmpty()) tag.put("with", args);
        } else {
            // Contents other than literal or translatable text are saved here as empty text, so
            // they come back as a plain literal; the host also encodes other content kinds.
            tag.putString("text", c.getContents() instanceof PlainTextContents p ? p.text() : "");
        }
        // Only the colour and the five format flags are written here; the host also saves click
        // and hover events, insertion text and font.
        Style s = c.getStyle();
        if (s.getColor() != null) tag.putInt("color", s.getColor().getValue());
        if (s.isBold()) tag.putBoolean("bold", true);
        if (s.isItalic()) tag.putBoolean("italic", true);
        if (s.isUnderlined()) tag.putBoolean("underlined", true);
        if (s.isStrikethrough()) tag.putBoolean("strikethrough", true);
        if (s.isObfuscated()) tag.putBoolean("obfuscated", true);
        ListTag extra = new ListTag();
        for (Component sib : c.getSiblings()) extra.add(toTag(sib));
        if (!extra.isEmpty()) tag.put("extra", extra);
        return tag;
    }

    private static Component fromTag(CompoundTag tag) {
        MutableComponent c;
        if (tag.contains("translate", Tag.TAG_STRING)) {
            ListTag with = tag.getList("with", Tag.TAG_COMPOUND);
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) args[i] = fromTag(with.getCompound(i));
            c = MutableComponent.create(new TranslatableContents(tag.getString("translate"), tag.contains("fallback") ? tag.getString("fallback") : null, args));
        } else {
            c = Component.literal(tag.getString("text"));
        }
        Style s = Style.EMPTY;
        if (tag.contains("color")) s = s.withColor(tag.getInt("color"));
        if (tag.getBoolean("bold")) s = s.withBold(true);
        if (tag.getBoolean("italic")) s = s.withItalic(true);
        if (tag.getBoolean("underlined")) s = s.withUnderlined(true);
        if (tag.getBoolean("strikethrough")) s = s.withStrikethrough(true);
        if (tag.getBoolean("obfuscated")) s = s.withObfuscated(true);
        c.setStyle(s);
        ListTag extra = tag.getList("extra", Tag.TAG_COMPOUND);
        for (int i = 0; i < extra.size(); i++) c.append(fromTag(extra.getCompound(i)));
        return c;
    }
}
