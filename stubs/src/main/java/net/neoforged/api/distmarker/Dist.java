// Stand-in for the host (NeoForge): the physical side a piece of code runs on.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

}
