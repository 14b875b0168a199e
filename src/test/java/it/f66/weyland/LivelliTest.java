/*
 * Examines how mobs get a level and what it changes: the level comes from world and depth,
 * attributes grow with level/50 times per-category factors, and gear is added. It also covers
 * excluded worlds and marked mobs, the takeover of LevelledMobs marks, queueing unlevelled mobs
 * through the budget when entities load, and the cached category per mob.
 */
package it.f66.weyland;

import static org.bukkit.entity.EntityType.ZOMBIE;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LivelliTest {
    @TempDir
    Path dir;

    static double valore(Mob m, Attribute a) { return m.getAttribute(a).getValue(); }

    @Test
    void unoZombieNasceColLivelloDelPostoECresce() throws Exception {
        // worn-chance 1.0 makes the armour roll always succeed.
        Banco b = new Banco(dir).config("worn-chance: 0.15", "worn-chance: 1.0").accendi();
        Statistiche s = b.plugin.statistiche;
        int sopra = s.livello(b.nasce(ZOMBIE, "world", 0, 100, 0));
        assertTrue(sopra >= 1 && sopra <= 5, "" + sopra);
        // Dalla quota, y -49 ha profondita' 3 + 17/32: tra 35 e 50, livello 42.
        Mob giu = b.nasce(ZOMBIE, "world", 0, -50, 0);
        assertEquals(42, s.livello(giu));
        // These points lie at horizontal distance 1000 (nether) and 5000 (end) from the origin.
        assertEquals(8, s.livello(b.nasce(ZOMBIE, "world_nether", 600, 0, 800)));
        assertEquals(40, s.livello(b.nasce(ZOMBIE, "world_the_end", 3000, 0, 4000)));
        // Sfida normal: vita 2.0, velocita' 0.3, danno 1.5, per 42/50.
        assertEquals(20 + 20 * 2.0 * 0.84, valore(giu, Attribute.MAX_HEALTH), 1e-4);
        // Health starts full at the raised maximum.
        assertEquals(valore(giu, Attribute.MAX_HEALTH), giu.getHealth(), 1e-9);
        // 0.23 and 3 are the base speed and attack damage being scaled.
        assertEquals(0.23 * (1 + 0.3 * 0.84), valore(giu, Attribute.MOVEMENT_SPEED), 1e-4);
        assertEquals(3 * (1 + 1.5 * 0.84), valore(giu, Attribute.ATTACK_DAMAGE), 1e-4);
        EntityEquipment eq = giu.getEquipment();
        int armature = 0;
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET))
            if (!eq.getItem(slot).getType().isAir()) armature++;
        // Exactly two armour slots are filled at level 42, even with worn-chance 1.0.
        assertEquals(2, armature);
        assertTrue(eq.getItem(EquipmentSlot.HAND).getType().name().startsWith("IRON_"));
        // The added weapon never drops.
        assertEquals(0f, eq.getDropChance(EquipmentSlot.HAND));
    }

    @Test
    void esclusiEMarchiDiLevelledMobs() throws Exception {
        Banco b = new Banco(dir).config("excluded-worlds: []", "excluded-worlds: [world_nether]",
            "worn-chance: 0.15", "worn-chance: 1.0").accendi();
        Statistiche s = b.plugin.statistiche;
        Mob fuori = b.nasce(ZOMBIE, "world_nether", 600, 0, 800);
        assertFalse(s.haLivello(fuori));
        // 20 is the unmodified zombie maximum, so no scaling was applied.
        assertEquals(20, valore(fuori, Attribute.MAX_HEALTH));
        assertTrue(fuori.getEquipment().getItem(EquipmentSlot.HAND).getType().isAir());

        World w = b.server.getWorld("world");
        Location giu = new Location(w, 0, -50, 0);
        // The ESCLUSO mark is set inside the spawn callback, before the plugin sees the mob, and
        // keeps it unlevelled.
        Zombie segnato = w.spawn(giu, Zombie.class,
            m -> m.getPersistentDataContainer().set(Livelli.ESCLUSO, PersistentDataType.BYTE, (byte) 1));
        assertFalse(s.haLivello(segnato));
        assertEquals(20, valore(segnato, Attribute.MAX_HEALTH));

        NamespacedKey altra = NamespacedKey.fromString("levelledmobs:spawned");
        // A mob carrying a LevelledMobs level of 30, another levelledmobs key and a +500 health
        // modifier keyed like the attribute itself.
        Zombie daLm = w.spawn(giu, Zombie.class, m -> {
            m.getPersistentDataContainer().set(Livelli.LM_LIVELLO, PersistentDataType.INTEGER, 30);
            m.getPersistentDataContainer().set(altra, PersistentDataType.BYTE, (byte) 1);
            m.getAttribute(Attribute.MAX_HEALTH).addModifier(new AttributeModifier(Attribute.MAX_HEALTH.getKey(),
                500, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.ANY));
        });
        // The plugin sets its own depth level instead, removes both LevelledMobs keys, and health
        // matches its formula with the +500 gone.
        assertEquals(42, s.livello(daLm));
        assertFalse(daLm.getPersistentDataContainer().has(Livelli.LM_LIVELLO));
        assertFalse(daLm.getPersistentDataContainer().has(altra));
        assertEquals(20 + 20 * 2.0 * 0.84, valore(daLm, Attribute.MAX_HEALTH), 1e-4);
    }

    @Test
    void iMobSenzaLivelloCaricatiVannoInCodaColBudget() throws Exception {
        // 1000 ms per tick leaves only the limit of two mobs per tick in play.
        Banco b = new Banco(dir).config("ms-per-tick: 1.0", "ms-per-tick: 1000.0", "items-per-tick: 20", "items-per-tick: 2");
        List<Mob> tutti = new ArrayList<>();
        // Gia' nel mondo prima dell'avvio, quindi senza livello.
        for (int i = 0; i < 3; i++) tutti.add(b.nasce(ZOMBIE, "world", i, -50, 0));
        b.accendi();
        Statistiche s = b.plugin.statistiche;
        List<Entity> caricati = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Mob m = b.nasce(ZOMBIE, "world", i, -50, 5);
            // Removing the level key makes these look unlevelled when loaded.
            m.getPersistentDataContainer().remove(s.livello);
            tutti.add(m);
            caricati.add(m);
        }
        // Uno col livello resta com'e'.
        caricati.add(b.nasce(ZOMBIE, "world", 0, 100, 0));
        b.server.getPluginManager().callEvent(new EntitiesLoadEvent(caricati));
        // Five waiting: the three spawned before start and the two stripped ones.
        assertEquals(5, b.plugin.budget.inAttesa());
        // Two per tick: 2, then 4, then the last one.
        for (int atteso : new int[] { 2, 4, 5 }) {
            b.server.tick();
            assertEquals(atteso, tutti.stream().filter(s::haLivello).count());
        }
        assertTrue(tutti.stream().allMatch(m -> s.livello(m) == 42));
        assertTrue(b.console("wy timings").contains("Mobs waiting for a level: 0, levelled so far: 5"));
    }

    @Test
    void laCategoriaSiRicordaPerTipoCuccioloESpawner() throws Exception {
        // Adds the babies group to the bronze category's groups.
        Banco b = new Banco(dir).config("    groups: [flying, passive]\n    types: [creeper]",
            "    groups: [flying, passive, babies]\n    types: [creeper]").accendi();
        Statistiche s = b.plugin.statistiche;
        World w = b.server.getWorld("world");
        Location qui = new Location(w, 0, 100, 0);
        Mob adulto = b.nasce(ZOMBIE, "world", 0, 100, 0);
        Zombie cucciolo = w.spawn(qui, Zombie.class, Zombie::setBaby);
        Mob daSpawner = (Mob) w.spawnEntity(qui, ZOMBIE, CreatureSpawnEvent.SpawnReason.SPAWNER);
        assertEquals("normal", s.categoria(adulto, false).sfida());
        assertEquals("bronze", s.categoria(cucciolo, false).sfida());
        assertEquals("spawner", s.categoria(daSpawner, true).sfida());
        // Gli animali sono pacifici, ma non gli hoglin.
        assertEquals("bronze", s.categoria(b.nasce(EntityType.COW, "world", 0, 100, 0), false).sfida());
        assertEquals("normal", s.categoria(b.nasce(EntityType.HOGLIN, "world", 0, 100, 0), false).sfida());
        // The spawner category leaves health unscaled: multiplier 1.0.
        assertEquals(1.0, s.moltiplicatore(daSpawner, Statistiche.Voce.VITA));
        // Cresciuto, resta nella categoria dei cuccioli.
        cucciolo.setAdult();
        assertEquals("bronze", s.categoria(cucciolo, false).sfida());
        // Five categories in the bundled config.
        assertEquals(5, b.plugin.cfg.categorie.quante());
        // Un reload rifa' la cache col nuovo config.
        b.config("types: [ender_dragon, wither", "types: [zombie, ender_dragon, wither");
        b.console("wy reload");
        // adulto was normal before the reload; with zombie now in that types list, it reads as
        // vanilla.
        assertEquals("vanilla", s.categoria(adulto, false).sfida());
    }
}
