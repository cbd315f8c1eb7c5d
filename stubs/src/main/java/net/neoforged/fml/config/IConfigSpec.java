// Stand-in for the host (NeoForge FML): a config specification that can be loaded from and saved to a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Reads the file (creating it with the defaults when missing), corrects invalid values and writes it back. */
    void load(Path file);

    /** Writes the current values to the loaded file. */
    void save();
}
