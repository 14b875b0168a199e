// Stand-in for Paper's server: an attribute with its modifiers, applied as the game applies them.
package org.bukkit.craftbukkit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

public final class CraftAttributeInstance implements AttributeInstance {
    private final Attribute attribute;
    private double base;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    CraftAttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    @Override
    public Attribute getAttribute() { return attribute; }

    @Override
    public double getBaseValue() { return base; }

    @Override
    public void setBaseValue(double value) { base = value; }

    /**
     * Operation.ADD_SCALAR modifiers are skipped here and the result is not clamped to the
     * attribute's range, unlike the server, which applies all three operations and then clamps the
     * value.
     */
    @Override
    public double getValue() {
        double v = base;
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) v += m.getAmount();
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) v *= 1 + m.getAmount();
        return v;
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.getKey(), modifier) != null)
            throw new IllegalArgumentException("Modifier is already applied on this attribute: " + modifier.getKey());
    }

    @Override
    public void removeModifier(NamespacedKey key) { modifiers.remove(key); }
}
