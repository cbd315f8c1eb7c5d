/*
 * Keeps the last interaction time in milliseconds for each widget type in one static EnumMap
 * shared by all widgets, and reports whether 10 seconds have passed since then. A type with no
 * recorded interaction gets the current time on its first query. It therefore counts as active for
 * 10 seconds after that query instead of timing out at once.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import java.util.EnumMap;
import java.util.Map;

/**
 * Centralized per-widget idle timeout state.
 * Tracks last interaction time per widget type and provides timeout checks.
 */
public final class OverlayIdleState {
    private static final long TIMEOUT_MS = 10_000L;

    private OverlayIdleState() {}

    private static final Map<WidgetUnlockSystem.WidgetType, Long> lastInteractionMs = new EnumMap<>(WidgetUnlockSystem.WidgetType.class);

    private static void ensureInitialized(WidgetUnlockSystem.WidgetType type) {
        lastInteractionMs.computeIfAbsent(type, t -> System.currentTimeMillis());
    }

    public static void recordInteraction(WidgetUnlockSystem.WidgetType type) {
        lastInteractionMs.put(type, System.currentTimeMillis());
    }

    public static boolean isTimedOut(WidgetUnlockSystem.WidgetType type) {
        ensureInitialized(type);
        long last = lastInteractionMs.get(type);
        return System.currentTimeMillis() - last >= TIMEOUT_MS;
    }

    public static long millisSinceLastInteraction(WidgetUnlockSystem.WidgetType type) {
        ensureInitialized(type);
        return System.currentTimeMillis() - lastInteractionMs.get(type);
    }
}
