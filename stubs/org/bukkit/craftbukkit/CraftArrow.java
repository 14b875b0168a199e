// Stand-in for Paper's server: an arrow and its shooter.
package org.bukkit.craftbukkit;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

public final class CraftArrow extends CraftEntity implements Projectile {
    private ProjectileSource shooter;

    CraftArrow(CraftServer server, Location where) {
        super(server, where, EntityType.ARROW, 0.5, 0.5);
    }

    @Override
    public ProjectileSource getShooter() { return shooter; }

    @Override
    public void setShooter(ProjectileSource source) { shooter = source; }
}
