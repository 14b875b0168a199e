// Stand-in for Paper's API: a stack of items.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;

/**
 * Only type and amount exist here, while Paper's ItemStack also carries item meta, which its
 * equals and clone take into account.
 */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    @Override
    public ItemStack clone() { return new ItemStack(type, amount); }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && type == s.type && amount == s.amount;
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount); }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
