// Stand-in for Paper's API: a living entity dies.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent implements Cancellable {
    private final DamageSource source;
    private final List<ItemStack> drops;
    private int exp;
    private boolean cancelled;

    /** The drops list is kept and changed in place by handlers. */
    public EntityDeathEvent(LivingEntity what, DamageSource source, List<ItemStack> drops, int droppedExp) {
        super(what);
        this.source = source;
        this.drops = drops;
        this.exp = droppedExp;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public DamageSource getDamageSource() { return source; }

    public List<ItemStack> getDrops() { return drops; }

    public int getDroppedExp() { return exp; }

    public void setDroppedExp(int exp) { this.exp = exp; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
