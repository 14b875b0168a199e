// Stand-in for Paper's server: a block of a stand-in world.
package org.bukkit.craftbukkit;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

public record CraftBlock(CraftWorld world, int x, int y, int z) implements Block {
    @Override
    public Block getRelative(int dx, int dy, int dz) { return new CraftBlock(world, x + dx, y + dy, z + dz); }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public Material getType() { return world.tipo(x, y, z); }

    @Override
    public void setType(Material type) { world.poni(this, type); }
}
