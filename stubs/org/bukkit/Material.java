// Stand-in for Paper's API: block and item types, with the few that the plugin, its config and the tests name.
package org.bukkit;

import java.util.Locale;

import org.bukkit.inventory.EquipmentSlot;

public enum Material {
    AIR(false, 0, null), STONE(true, 64, null), DIRT(true, 64, null), GRASS_BLOCK(true, 64, null),
    IRON_HELMET(false, 1, EquipmentSlot.HEAD), IRON_CHESTPLATE(false, 1, EquipmentSlot.CHEST),
    IRON_LEGGINGS(false, 1, EquipmentSlot.LEGS), IRON_BOOTS(false, 1, EquipmentSlot.FEET),
    IRON_SWORD(false, 1, null), IRON_AXE(false, 1, null), BOW(false, 1, null),
    IRON_INGOT(false, 64, null), EMERALD(false, 64, null), DIAMOND(false, 64, null),
    ROTTEN_FLESH(false, 64, null), BONE(false, 64, null), ARROW(false, 64, null), GUNPOWDER(false, 64, null),
    STRING(false, 64, null), SPIDER_EYE(false, 64, null), ENDER_PEARL(false, 16, null),
    ZOMBIE_HEAD(false, 64, EquipmentSlot.HEAD), SKELETON_SKULL(false, 64, EquipmentSlot.HEAD);

    private final boolean solid;
    private final int maxStack;
    private final EquipmentSlot slot;

    Material(boolean solid, int maxStack, EquipmentSlot slot) {
        this.solid = solid;
        this.maxStack = maxStack;
        this.slot = slot;
    }

    /** The material by name, in any case, with or without "minecraft:"; null if unknown. */
    public static Material matchMaterial(String name) {
        String nome = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        if (nome.startsWith("MINECRAFT:")) nome = nome.substring(10);
        try {
            return valueOf(nome);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isItem() { return this != AIR; }

    public boolean isAir() { return this == AIR; }

    public boolean isSolid() { return solid; }

    /** The slot where the item is worn; HAND for what is not worn. */
    public EquipmentSlot getEquipmentSlot() { return slot == null ? EquipmentSlot.HAND : slot; }

    public int getMaxStackSize() { return maxStack; }
}
