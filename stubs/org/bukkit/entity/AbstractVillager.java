// Stand-in for Paper's API: a villager or trader (Breedable, NPC and Merchant folded in).
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface AbstractVillager extends Ageable, InventoryHolder {}
