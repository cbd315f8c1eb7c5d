// Stand-in for the host (Minecraft): the outcome of an interaction.
package net.minecraft.world;

/**
 * The host's enum has more outcomes, among them CONSUME and FAIL.
 */
public enum InteractionResult {
    SUCCESS,
    PASS
}
