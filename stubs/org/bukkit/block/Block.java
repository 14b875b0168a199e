// Stand-in for Paper's API: a block of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface Block {
    Block getRelative(int dx, int dy, int dz);

    Location getLocation();

    Material getType();

    void setType(Material type);
}
