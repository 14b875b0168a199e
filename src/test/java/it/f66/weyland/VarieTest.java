/*
 * Fires two combat events by hand against a running plugin and checks the results. A level-42
 * skeleton's arrow gets extra ranged damage, and sunlight costs a bareheaded surface zombie 2
 * health but a helmeted one none.
 */
package it.f66.weyland;

import static org.bukkit.entity.EntityType.ZOMBIE;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VarieTest {
    @TempDir
    Path dir;

    @Test
    void laFrecciaDiUnoScheletroLivellatoEIlSoleSenzaElmo() throws Exception {
        Banco b = new Banco(dir).accendi();
        Player anna = b.server.join("Anna");
        World w = b.server.getWorld("world");
        Mob scheletro = b.nasce(EntityType.SKELETON, "world", 0, -50, 0);
        Projectile freccia = (Projectile) w.spawnEntity(new Location(w, 0, -49, 0), EntityType.ARROW,
            CreatureSpawnEvent.SpawnReason.DEFAULT);
        // The shooter ties the arrow, and so its damage, to the skeleton's level.
        freccia.setShooter(scheletro);
        EntityDamageByEntityEvent colpo = new EntityDamageByEntityEvent(freccia, anna, EntityDamageEvent.DamageCause.PROJECTILE,
            DamageSource.builder(DamageType.ARROW).withCausingEntity(scheletro).withDirectEntity(freccia).build(), 4);
        b.server.getPluginManager().callEvent(colpo);
        // Livello 42 di 50, ranged-damage 1.5: 4 + 4 * 1.5 * 0.84.
        assertEquals(9.04, colpo.getDamage(), 1e-4);

        // At y 100 the zombie is on the surface, and the AIR helmet leaves it bareheaded.
        Mob z = b.nasce(ZOMBIE, "world", 0, 100, 0);
        z.getEquipment().setHelmet(new ItemStack(Material.AIR));
        double vita = z.getHealth();
        b.server.getPluginManager().callEvent(new EntityCombustEvent(z, 8));
        assertEquals(vita - 2, z.getHealth(), 1e-9);
        z.getEquipment().setHelmet(new ItemStack(Material.IRON_HELMET));
        b.server.getPluginManager().callEvent(new EntityCombustEvent(z, 8));
        // The second fire, with an iron helmet, costs nothing: health stays at vita - 2.
        assertEquals(vita - 2, z.getHealth(), 1e-9);
    }
}
