// Stand-in for Paper's API: a water mob (Creature folded in).
package org.bukkit.entity;

public interface WaterMob extends Mob {}
