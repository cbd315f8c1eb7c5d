// Stand-in for the host (brigadier): a text message (Component is one).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
