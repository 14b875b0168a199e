// Stand-in for Paper's API: something that holds an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {}
