// Stand-in for Paper's server: the equipment of a living entity.
package org.bukkit.craftbukkit;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class CraftEntityEquipment implements EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> chances = new EnumMap<>(EquipmentSlot.class);
    private final float defaultChance;

    CraftEntityEquipment(float defaultChance) { this.defaultChance = defaultChance; }

    @Override
    public ItemStack getItem(EquipmentSlot slot) { return items.getOrDefault(slot, new ItemStack(Material.AIR)); }

    /**
     * The stack is stored as given rather than copied as on the server, so later changes to it
     * show up here.
     */
    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) { items.put(slot, item); }

    @Override
    public float getDropChance(EquipmentSlot slot) { return chances.getOrDefault(slot, defaultChance); }

    @Override
    public void setDropChance(EquipmentSlot slot, float chance) { chances.put(slot, chance); }

    @Override
    public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }

    @Override
    public void setHelmet(ItemStack helmet) { setItem(EquipmentSlot.HEAD, helmet); }
}
