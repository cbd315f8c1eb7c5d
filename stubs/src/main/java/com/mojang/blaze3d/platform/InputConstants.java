// Stand-in for the host (Minecraft/blaze3d): key codes, input keys and the keyboard's pressed state.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_B = GLFW.GLFW_KEY_B;
    public static final int KEY_UP = GLFW.GLFW_KEY_UP;
    public static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;
    public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
    public static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
    public static final int KEY_F8 = GLFW.GLFW_KEY_F8;
    public static final int KEY_LSHIFT = GLFW.GLFW_KEY_LEFT_SHIFT;
    public static final int KEY_RSHIFT = GLFW.GLFW_KEY_RIGHT_SHIFT;
    public static final int KEY_LCONTROL = GLFW.GLFW_KEY_LEFT_CONTROL;
    public static final int KEY_RCONTROL = GLFW.GLFW_KEY_RIGHT_CONTROL;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    // The physical keyboard: which keys are held right now (written by KeyboardHandler.keyPress).
    private static final Set<Integer> KEYS_DOWN = new HashSet<>();

    /**
     * Ignores the window and reads the set that setKeyDown fills, unlike Minecraft, which asks
     * GLFW whether the key is pressed in that window.
     */
    public static boolean isKeyDown(long window, int key) { return KEYS_DOWN.contains(key); }

    public static void setKeyDown(int key, boolean down) {
        if (down) KEYS_DOWN.add(key); else KEYS_DOWN.remove(key);
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /**
         * Builds a new Key on each call, unlike Minecraft, which caches one Key per type and value
         * and hands that same instance back.
         */
        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) { this.type = type; this.value = value; }

        public Type getType() { return type; }

        public int getValue() { return value; }

        @Override
        public boolean equals(Object o) { return o instanceof Key k && k.type == type && k.value == value; }

        @Override
        public int hashCode() { return Objects.hash(type, value); }

        @Override
        public String toString() { return type + ":" + value; }
    }
}
