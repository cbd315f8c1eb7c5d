// Stand-in for the host (Minecraft): the language the client loaded from the en_us.json files of its resources.
package net.minecraft.locale;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class Language {
    /** %d, %f and %.2f in a language file are read as %s, as the game's loader does. */
    private static final Pattern NUMBER_FORMAT = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    private static Language instance = new Language(Map.of());
    private final Map<String, String> storage;

    private Language(Map<String, String> storage) { this.storage = storage; }

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    public String getOrDefault(String key, String fallback) { return storage.getOrDefault(key, fallback); }

    /** Reads the JSON objects of key to text; a later file overrides an earlier one. */
    public static Language loadFrom(List<Path> files) throws IOException {
        Map<String, String> storage = new HashMap<>();
        for (Path file : files) {
            try (Reader reader = Files.newBufferedReader(file)) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    storage.put(e.getKey(), NUMBER_FORMAT.matcher(e.getValue().getAsString()).replaceAll("%$1s"));
                }
            }
        }
        return new Language(storage);
    }
}
