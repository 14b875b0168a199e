// Stand-in for Paper's API: an entity takes damage.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    private final DamageSource source;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource source, double damage) {
        super(damagee);
        this.cause = cause;
        this.source = source;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }

    public DamageSource getDamageSource() { return source; }

    public double getDamage() { return damage; }

    public void setDamage(double damage) { this.damage = damage; }

    /** The stand-in applies no armour or effects: the final damage is the damage. */
    public final double getFinalDamage() { return damage; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    /**
     * Only these four of Paper's many damage causes exist here.
     */
    public enum DamageCause { ENTITY_ATTACK, PROJECTILE, MAGIC, FIRE_TICK }
}
