package com.gallefen.nomadsshell;

import java.nio.file.Path;

import net.neoforged.fml.loading.StandInLauncher;

/**
 * Boots the mod once per test run through the stand-in launcher, as the host would.
 */
public final class TestHost {
    private static StandInLauncher launcher;

    public static synchronized StandInLauncher get() {
        if (launcher == null) {
            try {
                launcher = StandInLauncher.launch(Path.of("target", "test-run"), line -> { });
            } catch (Exception e) {
                throw new IllegalStateException("The mod failed to load", e);
            }
        }
        return launcher;
    }
}
