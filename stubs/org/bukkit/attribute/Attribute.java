// Stand-in for Paper's API: entity attributes (interface constants, as in Paper 1.21.3 and later).
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface Attribute extends Keyed {
    Attribute MAX_HEALTH = di("max_health");
    Attribute MOVEMENT_SPEED = di("movement_speed");
    Attribute ATTACK_DAMAGE = di("attack_damage");
    Attribute ARMOR = di("armor");
    Attribute ARMOR_TOUGHNESS = di("armor_toughness");
    Attribute ATTACK_KNOCKBACK = di("attack_knockback");
    Attribute KNOCKBACK_RESISTANCE = di("knockback_resistance");
    Attribute FOLLOW_RANGE = di("follow_range");
    Attribute FLYING_SPEED = di("flying_speed");
    Attribute SPAWN_REINFORCEMENTS = di("spawn_reinforcements");

    /**
     * A bare lambda holding the key; Paper takes each constant from Registry.ATTRIBUTE.
     */
    private static Attribute di(String nome) {
        NamespacedKey chiave = NamespacedKey.minecraft(nome);
        return () -> chiave;
    }
}
