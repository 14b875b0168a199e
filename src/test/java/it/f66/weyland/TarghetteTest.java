/*
 * Plays a nameplate's life on a test server. It is created only for the player looking at a mob in
 * range, follows the mob and updates its health text. It hides and goes away 5 s after the last
 * look or when the mob dies or is removed. The same plate shows up for mobs that hit, are hit by
 * or chase the player, and the plate text also replaces the mob's name in death messages.
 */
package it.f66.weyland;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;

import net.kyori.adventure.text.TranslatableComponent;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityDeathEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TarghetteTest {
    @TempDir
    Path dir;

    /** La targa al suo posto sopra il mob (nameplates.height 0.3), o null. */
    static TextDisplay targa(Banco b, Mob mob) {
        // The plate is found only where it should sit: the mob's height plus 0.3 above its
        // location, within a squared distance of 1e-6. A plate left at the old spot counts as
        // missing.
        Location sopra = mob.getLocation().add(0, mob.getHeight() + 0.3, 0);
        for (TextDisplay t : b.mondo().getEntitiesByClass(TextDisplay.class))
            if (t.getLocation().distanceSquared(sopra) < 1e-6) return t;
        return null;
    }

    @Test
    void chiGuardaLoZombiVedeLaSuaTargaFinCheDura() throws Exception {
        Banco b = new Banco(dir).accendi();
        CraftPlayer bruno = b.server.join("Bruno");
        bruno.teleport(new Location(b.mondo(), 10.5, 64, 0.5));
        CraftPlayer p = b.server.join("Anna");
        Mob lontano = b.nasce(EntityType.ZOMBIE, "world", 0.5, 64, 30.5), z = b.nasce(EntityType.ZOMBIE, "world", 0.5, 64, 20.5);
        Banco.guarda(p, 0.5, 65, 30.5);
        b.server.tick(8);
        // Looking at the farther zombie gives it no plate.
        assertNull(targa(b, lontano));
        Banco.guarda(p, 0.5, 65, 20.5);
        b.server.tick(8);
        TextDisplay t = targa(b, z);
        // The plate is per viewer: Bruno, standing nearby, must not see it.
        assertTrue(p.canSee(t) && !bruno.canSee(t));
        // nameplates.format con la vita del livello: 20 piu' 2.0 * 20 * livello / 50.
        int lvl = b.plugin.statistiche.livello(z), max = 20 + (int) (0.8 * lvl);
        assertEquals("Lv" + lvl + " entity.minecraft.zombie " + max + "/" + max + " ❤", Banco.piano(t.text()));

        // After the zombie moves one block, the same plate entity must be found above it, not a
        // new one.
        z.teleport(new Location(b.mondo(), 1.5, 64, 20.5));
        b.server.tick();
        assertSame(t, targa(b, z));
        // Calling the event only notifies listeners, so health is lowered by hand to give the
        // plate new text.
        b.server.getPluginManager().callEvent(Banco.colpo(p, z, 7));
        z.setHealth(max - 7);
        b.server.tick(4);
        assertTrue(Banco.piano(t.text()).endsWith(" " + (max - 7) + "/" + max + " ❤"), Banco.piano(t.text()));

        // nameplates.seconds 5: cento tick dopo l'ultimo sguardo si nasconde e si toglie.
        Banco.guarda(p, 0.5, 100, 0.5);
        // 96 + 8 ticks bracket the hundred ticks of nameplates.seconds, leaving room for the
        // 4-tick plate round.
        b.server.tick(96);
        assertTrue(t.isValid());
        b.server.tick(8);
        assertFalse(p.canSee(t) || t.isValid());

        Banco.guarda(p, 1.5, 65, 20.5);
        b.server.tick(4);
        t = targa(b, z);
        z.setHealth(0);
        // The death event alone must remove the plate, with no tick in between.
        b.server.getPluginManager().callEvent(new EntityDeathEvent(z, Banco.colpo(p, z, 9).getDamageSource(), new ArrayList<>(), 0));
        assertFalse(t.isValid());
    }

    @Test
    void colpiInseguimentiMobDaVicinoEMobTolti() throws Exception {
        Banco b = new Banco(dir).accendi();
        CraftPlayer p = b.server.join("Anna");
        Banco.guarda(p, 0.5, 100, 0.5);
        // All three get plates while Anna looks at the sky: one is hit by her, one hits her, one
        // chases her.
        Mob colpito = b.nasce(EntityType.ZOMBIE, "world", 5.5, 64, 0.5), picchia = b.nasce(EntityType.ZOMBIE, "world", -4.5, 64, 0.5),
            segue = b.nasce(EntityType.ZOMBIE, "world", 0.5, 64, -5.5);
        b.server.getPluginManager().callEvent(Banco.colpo(p, colpito, 1));
        b.server.getPluginManager().callEvent(Banco.colpo(picchia, p, 1));
        segue.setTarget(p);
        b.server.tick(4);
        for (Mob m : new Mob[] { colpito, picchia, segue }) assertTrue(p.canSee(targa(b, m)), m.toString());

        // Tolto dal mondo fuori dal giro delle targhe (ogni 4 tick): va via al tick dopo.
        while (b.server.getCurrentTick() % 4 != 0) b.server.tick();
        TextDisplay t = targa(b, segue);
        segue.remove();
        b.server.tick();
        assertFalse(t.isValid());

        // Il pipistrello si vede solo entro nameplates.close-distance (6).
        Mob pipistrello = b.nasce(EntityType.BAT, "world", 0.5, 65, 10.5);
        // At 10 blocks the bat gets no plate; moved to 5 blocks, inside close-distance 6, it does.
        Banco.guarda(p, 0.5, 65.3, 10.5);
        b.server.tick(8);
        assertNull(targa(b, pipistrello));
        pipistrello.teleport(new Location(b.mondo(), 0.5, 65, 5.5));
        b.server.tick(8);
        assertTrue(p.canSee(targa(b, pipistrello)));
    }

    @Test
    void nelMessaggioDiMorteLaTargaPrendeIlPostoDelNome() throws Exception {
        Banco b = new Banco(dir).accendi();
        CraftPlayer p = b.server.join("Anna");
        Mob z = b.nasce(EntityType.ZOMBIE, "world", 0.5, 64, 3.5);
        var messaggio = (TranslatableComponent) b.ucciso(p, z).deathMessage();
        assertEquals("death.attack.mob", messaggio.key());
        assertEquals("Anna", Banco.piano(messaggio.arguments().get(0).asComponent()));
        assertEquals("Lv" + b.plugin.statistiche.livello(z) + " entity.minecraft.zombie",
            Banco.piano(messaggio.arguments().get(1).asComponent()));
    }
}
