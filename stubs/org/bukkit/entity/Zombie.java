// Stand-in for Paper's API: a zombie.
package org.bukkit.entity;

public interface Zombie extends Monster, Ageable {}
