// Stand-in for Paper's API: a display entity that shows a text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display {
    Component text();

    void text(Component text);

    void setSeeThrough(boolean seeThrough);
}
