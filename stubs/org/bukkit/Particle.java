// Stand-in for Paper's API: particle types.
package org.bukkit;

/**
 * Only POOF; Paper's enum lists every particle type.
 */
public enum Particle { POOF }
