// Stand-in for Paper's API: a creature spawns (EntitySpawnEvent folded in).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    private final SpawnReason reason;
    private boolean cancelled;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason reason) {
        super(spawnee);
        this.reason = reason;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public SpawnReason getSpawnReason() { return reason; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    /**
     * Only some of Paper's spawn reasons exist here.
     */
    public enum SpawnReason {
        NATURAL, SPAWNER, CUSTOM, COMMAND, SPAWNER_EGG, DISPENSE_EGG, EGG, BUCKET, RAID, BUILD_WITHER,
        BUILD_IRONGOLEM, BUILD_SNOWMAN, BUILD_COPPERGOLEM, BREEDING, CURED, LIGHTNING, FROZEN, DROWNED,
        INFECTION, PIGLIN_ZOMBIFIED, DEFAULT
    }
}
