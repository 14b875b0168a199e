// Stand-in for Paper's API: a living entity (Attributable and Damageable folded in).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();

    /** Between 0 and the maximum health, or IllegalArgumentException; 0 kills. */
    void setHealth(double health);

    double getAbsorptionAmount();

    AttributeInstance getAttribute(Attribute attribute);

    Location getEyeLocation();

    Entity getTargetEntity(int maxDistance, boolean ignoreBlocks);

    Block getTargetBlockExact(int maxDistance);

    Player getKiller();

    void setKiller(Player killer);

    EntityEquipment getEquipment();

    boolean isLeashed();

    boolean canUseEquipmentSlot(EquipmentSlot slot);
}
