// Stand-in for Paper's API: a bat (Ambient folded in).
package org.bukkit.entity;

public interface Bat extends Mob {}
