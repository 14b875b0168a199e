// Stand-in for Paper's API: a monster (Creature folded in).
package org.bukkit.entity;

public interface Monster extends Mob, Enemy {}
