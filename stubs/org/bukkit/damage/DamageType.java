// Stand-in for Paper's API: kinds of damage (interface constants, as in Paper).
package org.bukkit.damage;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface DamageType extends Keyed {
    DamageType OUT_OF_WORLD = di("out_of_world");
    DamageType GENERIC = di("generic");
    DamageType MOB_ATTACK = di("mob_attack");
    DamageType PLAYER_ATTACK = di("player_attack");
    DamageType ARROW = di("arrow");

    private static DamageType di(String nome) {
        NamespacedKey chiave = NamespacedKey.minecraft(nome);
        return () -> chiave;
    }
}
