// Stand-in for the host (Minecraft): SNBT text parser.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private final String s;
    private int pos;

    private TagParser(String s) { this.s = s; }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.skip();
        if (p.pos != p.s.length()) throw p.error();
        return tag;
    }

    private CommandSyntaxException error() { return new CommandSyntaxException("Invalid SNBT at position " + pos + ": " + s); }

    private void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }
    private char peek() throws CommandSyntaxException { skip(); if (pos >= s.length()) throw error(); return s.charAt(pos); }
    private void expect(char c) throws CommandSyntaxException { if (peek() != c) throw error(); pos++; }

    private Tag value() throws CommandSyntaxException {
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        String w = unquoted();
        if (w.isEmpty()) throw error();
        return typed(w);
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek() == '}') { pos++; return tag; }
        while (true) {
            char c = peek();
            String key = c == '"' || c == '\'' ? quoted() : unquoted();
            if (key.isEmpty()) throw error();
            expect(':');
            tag.put(key, value());
            if (peek() == ',') { pos++; continue; }
            expect('}');
            return tag;
        }
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        // Only I; arrays are read, with commas optional between elements; Minecraft also reads B;
        // and L; arrays and needs the commas.
        if (s.startsWith("I;", pos)) {
            pos += 2;
            List<Integer> ints = new ArrayList<>();
            while (peek() != ']') {
                if (!(value() instanceof IntTag i)) throw error();
                ints.add(i.getAsInt());
                if (peek() == ',') pos++;
            }
            pos++;
            return new IntArrayTag(ints.stream().mapToInt(Integer::intValue).toArray());
        }
        ListTag list = new ListTag();
        if (peek() == ']') { pos++; return list; }
        while (true) {
            try { list.add(value()); } catch (UnsupportedOperationException e) { throw error(); }
            if (peek() == ',') { pos++; continue; }
            expect(']');
            return list;
        }
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            // Any escaped character is kept as is, where Minecraft accepts only a backslash or the
            // quote after one.
            if (c == '\\' && pos < s.length()) b.append(s.charAt(pos++));
            else if (c == q) return b.toString();
            else b.append(c);
        }
        throw error();
    }

    private String unquoted() {
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            // isLetterOrDigit also admits non-ASCII letters, which Minecraft does not allow
            // unquoted.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+') pos++; else break;
        }
        return s.substring(start, pos);
    }

    private static Tag typed(String w) {
        try {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String body = w.substring(0, w.length() - 1);
            // Only b, f and d suffixes exist here, so "5L" or "5s" become string tags where
            // Minecraft makes a long and a short.
            if (last == 'b' && INT.matcher(body).matches()) return ByteTag.valueOf(Byte.parseByte(body));
            if (last == 'f' && (INT.matcher(body).matches() || DOUBLE.matcher(body).matches())) return FloatTag.valueOf(Float.parseFloat(body));
            if (last == 'd' && (INT.matcher(body).matches() || DOUBLE.matcher(body).matches())) return DoubleTag.valueOf(Double.parseDouble(body));
            if (INT.matcher(w).matches()) return IntTag.valueOf(Integer.parseInt(w));
            if (DOUBLE.matcher(w).matches()) return DoubleTag.valueOf(Double.parseDouble(w));
        } catch (NumberFormatException ignored) {
        }
        if (w.equalsIgnoreCase("true")) return ByteTag.ONE;
        if (w.equalsIgnoreCase("false")) return ByteTag.ZERO;
        return StringTag.valueOf(w);
    }
}
