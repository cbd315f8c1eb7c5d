/*
 * Defines the server config for the grid size of each of the eight shell tiers and for the
 * teleporter pocket's size and background. A static block builds it once into a spec and a Server
 * holder. The Server constructor pushes nested sections under shell_dimensions and keeps each
 * IntValue it defines as a field. getWidth, getHeight and getTotalSlots map a ShellTier to the
 * matching values, and setDimensions writes a pair back. Each push must be matched by a pop, or
 * later keys land in the wrong section.
 */
package com.gallefen.nomadsshell.config;

import com.gallefen.nomadsshell.item.ShellTier;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Configuration for Nomad's Shell
 *
 * This class provides a structured way to define shell dimensions for each tier.
 * The dimensions are:
 * - Width (columns): Number of inventory slots wide
 * - Height (rows): Number of inventory slots tall
 *
 * Example: Leather shell with width=8, height=4 = 32 total slots (8 columns × 4 rows)
 */
public class ShellConfig {
    /**
     * The spec that holds every value defined by the Server constructor; SERVER is the typed
     * handle to those same values.
     */
    public static final ModConfigSpec SERVER_SPEC;
    public static final Server SERVER;

    static {
        // configure runs the Server constructor with this builder and then builds the spec from
        // what it defined, so both halves of the pair refer to the same values.
        final Pair<Server, ModConfigSpec> specPair = new ModConfigSpec.Builder()
            .configure(Server::new);
        SERVER_SPEC = specPair.getRight();
        SERVER = specPair.getLeft();
    }

    /**
     * Holds one IntValue per config key, and callers read each value through get() at the time of
     * the call instead of copying it.
     */
    public static class Server {
        // Leather shell
        public final ModConfigSpec.IntValue leatherWidth;
        public final ModConfigSpec.IntValue leatherHeight;

        // Copper shell
        public final ModConfigSpec.IntValue copperWidth;
        public final ModConfigSpec.IntValue copperHeight;

        // Iron shell
        public final ModConfigSpec.IntValue ironWidth;
        public final ModConfigSpec.IntValue ironHeight;

        // Gold shell
        public final ModConfigSpec.IntValue goldWidth;
        public final ModConfigSpec.IntValue goldHeight;

        // Emerald shell
        public final ModConfigSpec.IntValue emeraldWidth;
        public final ModConfigSpec.IntValue emeraldHeight;

        // Diamond shell
        public final ModConfigSpec.IntValue diamondWidth;
        public final ModConfigSpec.IntValue diamondHeight;

        // Diamond Block shell
        public final ModConfigSpec.IntValue diamondBlockWidth;
        public final ModConfigSpec.IntValue diamondBlockHeight;

        // Netherite shell
        public final ModConfigSpec.IntValue netheriteWidth;
        public final ModConfigSpec.IntValue netheriteHeight;

        // Teleporter personal pocket
        public final ModConfigSpec.IntValue teleporterPocketWidth;
        /**
         * Pocket size along three axes.
         */
        public final ModConfigSpec.IntValue teleporterPocketLength;
        public final ModConfigSpec.IntValue teleporterPocketHeight;
        /**
         * Its range keeps it to 0 or 1.
         */
        public final ModConfigSpec.IntValue teleporterPocketBackground;

        /**
         * Every section below sits inside shell_dimensions, so a key's full path is, for example,
         * shell_dimensions.leather.width.
         */
        Server(ModConfigSpec.Builder builder) {
            builder.comment("Nomad's Shell Configuration")
                   .comment("Configure the dimensions for each shell tier")
                   .comment("Width = columns, Height = rows")
                   .comment("Total slots = width * height")
                   .push("shell_dimensions");

            // Leather shell (32 slots default: 8×4)
            builder.comment("Leather shell dimensions").push("leather");
            // Every tier size uses minimum 1, and its only upper bound is Integer.MAX_VALUE; a
            // value outside the range is replaced when the spec corrects the config.
            leatherWidth = builder.comment("Width (columns) of leather shell")
                                  .defineInRange("width", 8, 1, Integer.MAX_VALUE);
            leatherHeight = builder.comment("Height (rows) of leather shell")
                                   .defineInRange("height", 4, 1, Integer.MAX_VALUE);
            builder.pop();

            // Teleporter personal pocket (default 17×17×25)
            builder.comment("Teleporter personal pocket settings (server-wide)").push("teleporter_pocket");
            // This section is pushed between leather and copper and is still nested under
            // shell_dimensions; its keys are not reached by any tier lookup below.
            teleporterPocketWidth = builder.defineInRange("width", 17, 1, Integer.MAX_VALUE);
            teleporterPocketLength = builder.defineInRange("length", 17, 1, Integer.MAX_VALUE);
            // The minimum is 3 here, while the pocket's width and length and every tier size have
            // a minimum of 1.
            teleporterPocketHeight = builder.defineInRange("height", 25, 3, Integer.MAX_VALUE);
            teleporterPocketBackground = builder.comment("Background sky: 0 = End, 1 = Overworld")
                    .defineInRange("background", 0, 0, 1);
            builder.pop();

            // Copper shell (48 slots default: 8×6)
            builder.comment("Copper shell dimensions").push("copper");
            copperWidth = builder.comment("Width (columns) of copper shell")
                                 .defineInRange("width", 8, 1, Integer.MAX_VALUE);
            copperHeight = builder.comment("Height (rows) of copper shell")
                                  .defineInRange("height", 6, 1, Integer.MAX_VALUE);
            builder.pop();

            // Iron shell (80 slots default: 10×8)
            builder.comment("Iron shell dimensions").push("iron");
            ironWidth = builder.comment("Width (columns) of iron shell")
                               .defineInRange("width", 10, 1, Integer.MAX_VALUE);
            ironHeight = builder.comment("Height (rows) of iron shell")
                                .defineInRange("height", 8, 1, Integer.MAX_VALUE);
            builder.pop();

            // Gold shell (100 slots default: 10×10)
            builder.comment("Gold shell dimensions").push("gold");
            goldWidth = builder.comment("Width (columns) of gold shell")
                               .defineInRange("width", 10, 1, Integer.MAX_VALUE);
            goldHeight = builder.comment("Height (rows) of gold shell")
                                .defineInRange("height", 10, 1, Integer.MAX_VALUE);
            builder.pop();

            // Emerald shell (110 slots default: 10×11)
            builder.comment("Emerald shell dimensions").push("emerald");
            emeraldWidth = builder.comment("Width (columns) of emerald shell")
                                  .defineInRange("width", 10, 1, Integer.MAX_VALUE);
            emeraldHeight = builder.comment("Height (rows) of emerald shell")
                                   .defineInRange("height", 11, 1, Integer.MAX_VALUE);
            builder.pop();

            // Diamond shell (120 slots default: 10×12)
            builder.comment("Diamond shell dimensions").push("diamond");
            diamondWidth = builder.comment("Width (columns) of diamond shell")
                                  .defineInRange("width", 10, 1, Integer.MAX_VALUE);
            diamondHeight = builder.comment("Height (rows) of diamond shell")
                                   .defineInRange("height", 12, 1, Integer.MAX_VALUE);
            builder.pop();

            // Diamond Block shell (192 slots default: 12×16)
            builder.comment("Diamond Block shell dimensions").push("diamond_block");
            diamondBlockWidth = builder.comment("Width (columns) of diamond block shell")
                                       .defineInRange("width", 12, 1, Integer.MAX_VALUE);
            diamondBlockHeight = builder.comment("Height (rows) of diamond block shell")
                                        .defineInRange("height", 16, 1, Integer.MAX_VALUE);
            builder.pop();

            // Netherite shell (280 slots default: 14×20)
            builder.comment("Netherite shell dimensions").push("netherite");
            netheriteWidth = builder.comment("Width (columns) of netherite shell")
                                    .defineInRange("width", 14, 1, Integer.MAX_VALUE);
            netheriteHeight = builder.comment("Height (rows) of netherite shell")
                                     .defineInRange("height", 20, 1, Integer.MAX_VALUE);
            builder.pop();

            // Matches the push of shell_dimensions, so the push and pop calls balance.
            builder.pop();
        }

        // Helper methods to get dimensions by tier
        public int getWidth(ShellTier tier) {
            // This is an exhaustive switch expression with no default, so it compiles only while
            // every ShellTier constant has a case. Adding a tier means adding a branch here, in
            // getHeight and in setDimensions, whose switch statement would otherwise leave the new
            // tier unchanged.
            return switch (tier) {
                case LEATHER -> leatherWidth.get();
                case COPPER -> copperWidth.get();
                case IRON -> ironWidth.get();
                case GOLD -> goldWidth.get();
                case EMERALD -> emeraldWidth.get();
                case DIAMOND -> diamondWidth.get();
                case DIAMOND_BLOCK -> diamondBlockWidth.get();
                case NETHERITE -> netheriteWidth.get();
            };
        }

        public int getHeight(ShellTier tier) {
            return switch (tier) {
                case LEATHER -> leatherHeight.get();
                case COPPER -> copperHeight.get();
                case IRON -> ironHeight.get();
                case GOLD -> goldHeight.get();
                case EMERALD -> emeraldHeight.get();
                case DIAMOND -> diamondHeight.get();
                case DIAMOND_BLOCK -> diamondBlockHeight.get();
                case NETHERITE -> netheriteHeight.get();
            };
        }

        /**
         * Product of the two current values, for example 8 × 4 = 32 for the leather defaults and
         * 14 × 20 = 280 for netherite.
         */
        public int getTotalSlots(ShellTier tier) {
            return getWidth(tier) * getHeight(tier);
        }

        // Fixed values; dimensions are always configurable per tier and have no global maximum.
        public boolean isCustomDimensionsEnabled() { return true; }
        public int getMaxWidth() { return 0; }
        public int getMaxHeight() { return 0; }

        /**
         * Writes both values of the tier through IntValue.set, so later getWidth and getHeight
         * calls return them.
         */
        public void setDimensions(ShellTier tier, int width, int height) {
            switch (tier) {
                case LEATHER -> { leatherWidth.set(width); leatherHeight.set(height); }
                case COPPER -> { copperWidth.set(width); copperHeight.set(height); }
                case IRON -> { ironWidth.set(width); ironHeight.set(height); }
                case GOLD -> { goldWidth.set(width); goldHeight.set(height); }
                case EMERALD -> { emeraldWidth.set(width); emeraldHeight.set(height); }
                case DIAMOND -> { diamondWidth.set(width); diamondHeight.set(height); }
                case DIAMOND_BLOCK -> { diamondBlockWidth.set(width); diamondBlockHeight.set(height); }
                case NETHERITE -> { netheriteWidth.set(width); netheriteHeight.set(height); }
            }
        }
    }
}
