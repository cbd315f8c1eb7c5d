// Stand-in for the host (NeoForge FML): mod-bus setup event fired on both sides.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
