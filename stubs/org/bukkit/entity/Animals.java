// Stand-in for Paper's API: animals (Breedable folded in).
package org.bukkit.entity;

public interface Animals extends Ageable {}
