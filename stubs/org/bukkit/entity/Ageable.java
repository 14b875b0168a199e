// Stand-in for Paper's API: a mob that can be a baby (Creature folded in).
package org.bukkit.entity;

public interface Ageable extends Mob {
    boolean isAdult();

    void setBaby();

    void setAdult();
}
