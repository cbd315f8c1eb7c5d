// Stand-in for the host (NeoForge FML): marker for events that are posted on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
