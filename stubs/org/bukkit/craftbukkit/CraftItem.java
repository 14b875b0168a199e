// Stand-in for Paper's server: an item lying in a world.
package org.bukkit.craftbukkit;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class CraftItem extends CraftEntity implements Item {
    private final ItemStack stack;

    CraftItem(CraftServer server, Location where, ItemStack stack) {
        super(server, where, EntityType.ITEM, 0.25, 0.25);
        this.stack = stack;
    }

    /**
     * The stored stack itself, where the server returns a copy.
     */
    @Override
    public ItemStack getItemStack() { return stack; }
}
