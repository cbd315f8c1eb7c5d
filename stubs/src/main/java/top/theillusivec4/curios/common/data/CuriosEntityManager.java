// Stand-in for the host (Curios): the slot types that the entities data files (data/<namespace>/curios/entities/*.json) give each entity type.
package top.theillusivec4.curios.common.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class CuriosEntityManager {
    private static final Map<String, Set<String>> SLOTS = new HashMap<>();

    private CuriosEntityManager() {
    }

    /** Reads the entities files under a data folder: each gives the entity types in "entities" the slot types in "slots". */
    public static void load(Path data) throws IOException {
        SLOTS.clear();
        if (!Files.isDirectory(data)) return;
        PathMatcher entitiesFile = data.getFileSystem().getPathMatcher("glob:*/curios/entities/*.json");
        try (Stream<Path> files = Files.walk(data, 4)) {
            for (Path file : (Iterable<Path>) files.filter(f -> entitiesFile.matches(data.relativize(f))).sorted()::iterator) {
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                List<String> slots = strings(json, "slots");
                // Files for one entity type always add up here; the replace field that Curios
                // honours is ignored.
                for (String entity : strings(json, "entities")) SLOTS.computeIfAbsent(ResourceLocation.parse(entity).toString(), k -> new LinkedHashSet<>()).addAll(slots);
            }
        }
    }

    public static Set<String> getSlots(EntityType<?> type) {
        return SLOTS.getOrDefault(type.toString(), Set.of());
    }

    /** The strings of a JSON object's array field. */
    private static List<String> strings(JsonObject json, String field) {
        List<String> values = new ArrayList<>();
        if (json.has(field)) json.getAsJsonArray(field).forEach(value -> values.add(value.getAsString()));
        return values;
    }
}
