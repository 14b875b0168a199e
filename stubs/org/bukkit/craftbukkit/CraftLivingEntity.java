// Stand-in for Paper's server: health, attributes, equipment and sight of a living entity.
package org.bukkit.craftbukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.RayTraceResult;

public abstract class CraftLivingEntity extends CraftEntity implements LivingEntity {
    private final Map<Attribute, CraftAttributeInstance> attributes = new HashMap<>();
    private final CraftEntityEquipment equipment;
    private final double eyeHeight;
    private double health;
    private Player killer;

    protected CraftLivingEntity(CraftServer server, Location where, EntityType type, double width, double height,
            double eyeHeight, float dropChance) {
        super(server, where, type, width, height);
        this.eyeHeight = eyeHeight;
        this.equipment = new CraftEntityEquipment(dropChance);
    }

    protected final void attribute(Attribute attribute, double base) {
        attributes.put(attribute, new CraftAttributeInstance(attribute, base));
    }

    private double massima() { return attributes.get(Attribute.MAX_HEALTH).getValue(); }

    /** Never above the maximum health: once modifiers have lowered it, the health stays lowered. */
    @Override
    public double getHealth() { return health = Math.min(health, massima()); }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > massima())
            throw new IllegalArgumentException("Health must be between 0 and " + massima() + ", not " + health);
        this.health = health;
    }

    /**
     * Always 0 here; the server tracks absorption.
     */
    @Override
    public double getAbsorptionAmount() { return 0; }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    @Override
    public boolean isDead() { return super.isDead() || getHealth() <= 0; }

    @Override
    public boolean isValid() { return super.isValid() && getHealth() > 0; }

    @Override
    public Location getEyeLocation() { return getLocation().add(0, eyeHeight, 0); }

    @Override
    public Entity getTargetEntity(int maxDistance, boolean ignoreBlocks) {
        Location occhi = getEyeLocation();
        RayTraceResult r = world.traccia(occhi, occhi.getDirection(), maxDistance, !ignoreBlocks, 0, e -> e != handle());
        return r == null ? null : r.getHitEntity();
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location occhi = getEyeLocation();
        return world.primoBlocco(occhi, occhi.getDirection(), maxDistance);
    }

    @Override
    public Player getKiller() { return killer; }

    @Override
    public void setKiller(Player killer) { this.killer = killer; }

    @Override
    public EntityEquipment getEquipment() { return equipment; }

    /**
     * Always false here; the server reports real leashes.
     */
    @Override
    public boolean isLeashed() { return false; }

    /**
     * Here only BODY is refused, for every type; on the server, which slots are usable depends on
     * the entity type, and wolves and horses can use BODY.
     */
    @Override
    public boolean canUseEquipmentSlot(EquipmentSlot slot) { return slot != EquipmentSlot.BODY; }
}
