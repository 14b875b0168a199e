// Stand-in for Paper's API: what an entity wears and holds.
package org.bukkit.inventory;

public interface EntityEquipment {
    /** The item in the slot; an AIR stack when empty. */
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    float getDropChance(EquipmentSlot slot);

    void setDropChance(EquipmentSlot slot, float chance);

    ItemStack getHelmet();

    void setHelmet(ItemStack helmet);
}
