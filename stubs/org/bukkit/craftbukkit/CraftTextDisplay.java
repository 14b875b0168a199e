// Stand-in for Paper's server: a text display.
package org.bukkit.craftbukkit;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

/**
 * Keeps only the text; unlike Paper, the other three setters store nothing.
 */
public final class CraftTextDisplay extends CraftEntity implements TextDisplay {
    private Component text = Component.empty();

    CraftTextDisplay(CraftServer server, Location where) {
        super(server, where, EntityType.TEXT_DISPLAY, 0, 0);
    }

    @Override
    public Component text() { return text; }

    @Override
    public void text(Component text) { this.text = text; }

    @Override
    public void setSeeThrough(boolean seeThrough) {}

    @Override
    public void setBillboard(Billboard billboard) {}

    @Override
    public void setTeleportDuration(int ticks) {}
}
