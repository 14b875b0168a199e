// Stand-in for Paper's API: one attribute of an entity, with its modifiers.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

public interface AttributeInstance {
    Attribute getAttribute();

    double getBaseValue();

    void setBaseValue(double value);

    /** The base, plus the ADD_NUMBER modifiers, then times (1 + amount) for each MULTIPLY_SCALAR_1. */
    double getValue();

    void addModifier(AttributeModifier modifier);

    void removeModifier(NamespacedKey key);
}
