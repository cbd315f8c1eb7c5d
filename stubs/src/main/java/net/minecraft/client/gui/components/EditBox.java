// Stand-in for the host (Minecraft): a one-line text field with cursor, selection, filter and responder.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    /**
     * Always true, with no setter, so this field cannot be made read-only as the real one can.
     */
    private final boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private Predicate<String> filter = Objects::nonNull;
    @Nullable
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setMaxLength(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        highlightPos = cursorPos;
        onValueChange(text);
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (room <= 0) return;
        String typed = filterText(text);
        if (typed.length() > room) typed = typed.substring(0, room);
        String next = new StringBuilder(value).replace(start, end, typed).toString();
        if (!filter.test(next)) return;
        value = next;
        cursorPos = start + typed.length();
        highlightPos = cursorPos;
        onValueChange(value);
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start == end) return;
        String next = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        if (!extendSelection) highlightPos = cursorPos;
    }

    public void moveCursorToEnd(boolean extendSelection) { moveCursorTo(value.length(), extendSelection); }

    private void onValueChange(String newText) {
        if (responder != null) responder.accept(newText);
    }

    public boolean canConsumeInput() { return visible && isFocused() && isEditable; }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = Screen.hasShiftDown();
        if (keyCode == GLFW.GLFW_KEY_A && Screen.hasControlDown() && !shift) {
            moveCursorToEnd(false);
            highlightPos = 0;
            return true;
        }
        // Only these keys act; the real field also copies, cuts and pastes with Control, and with
        // Control held deletes and moves by whole words, which here go one character at a time.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> { deleteChars(-1); return true; }
            case GLFW.GLFW_KEY_DELETE -> { deleteChars(1); return true; }
            case GLFW.GLFW_KEY_RIGHT -> { moveCursorTo(cursorPos + 1, shift); return true; }
            case GLFW.GLFW_KEY_LEFT -> { moveCursorTo(cursorPos - 1, shift); return true; }
            case GLFW.GLFW_KEY_HOME -> { moveCursorTo(0, shift); return true; }
            case GLFW.GLFW_KEY_END -> { moveCursorToEnd(shift); return true; }
            default -> { return false; }
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (!isAllowedChatCharacter(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Measured from the start of the value; the real field adds its scroll offset, so in a
        // long value scrolled right this click lands nearer the start.
        int offset = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        moveCursorTo(font.plainSubstrByWidth(value, offset).length(), Screen.hasShiftDown());
    }

    private static boolean isAllowedChatCharacter(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }

    private static String filterText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) if (isAllowedChatCharacter(c)) sb.append(c);
        return sb.toString();
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) { }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { output.add(NarratedElementType.TITLE, getMessage()); }
}
