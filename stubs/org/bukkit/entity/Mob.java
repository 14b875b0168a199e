// Stand-in for Paper's API: a mob, with a target.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();

    /** Fires EntityTargetLivingEntityEvent; a cancelled event leaves the target as it was. */
    void setTarget(LivingEntity target);
}
