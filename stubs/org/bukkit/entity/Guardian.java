// Stand-in for Paper's API: a guardian.
package org.bukkit.entity;

public interface Guardian extends Monster {}
