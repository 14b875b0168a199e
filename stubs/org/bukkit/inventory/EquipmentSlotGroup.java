// Stand-in for Paper's API: a group of equipment slots.
package org.bukkit.inventory;

import java.util.function.Predicate;

public final class EquipmentSlotGroup implements Predicate<EquipmentSlot> {
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup();

    private EquipmentSlotGroup() {}

    @Override
    public boolean test(EquipmentSlot slot) { return true; }
}
