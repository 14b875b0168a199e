/*
 * Exercises the loot boost on mob death: each case rewrites the bundled config, spawns mobs at y
 * -50 where the level is 42, fires a death through Banco.muore and counts the resulting drops and
 * experience. It covers the boost for a player kill, none without a killer, head multiplication,
 * the per-type, per-zone kill limit and the static cleanup of the kill queues.
 */
package it.f66.weyland;

import static org.bukkit.Material.*;
import static org.bukkit.entity.EntityType.SKELETON;
import static org.bukkit.entity.EntityType.ZOMBIE;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftPlayer;
import org.bukkit.entity.Mob;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BottinoTest {
    @TempDir
    Path dir;

    /**
     * A fresh mutable list on each call, so a listener changing one event's drops cannot alter the
     * next event's list or the value it is compared against.
     */
    static List<ItemStack> prede() {
        return new ArrayList<>(List.of(new ItemStack(ROTTEN_FLESH, 2), new ItemStack(BONE, 2), new ItemStack(ZOMBIE_HEAD, 1)));
    }

    static int quanti(EntityDeathEvent e, Material m) {
        return e.getDrops().stream().filter(i -> i.getType() == m).mapToInt(ItemStack::getAmount).sum();
    }

    @Test
    void unGiocatoreUccideEIlBottinoCresceColLivello() throws Exception {
        // Old/new pairs applied to the bundled config: chances are forced to 1.0 or 0.0 and
        // drop-chance to 1.0, so each extra either always or never drops, and one min-level goes
        // to 45, above the level 42 used here.
        Banco b = new Banco(dir).config("chance: 0.1\n", "chance: 1.0\n",
            "chance: 0.05\n      min-level: 10", "chance: 1.0\n      min-level: 45",
            "chance: 0.02", "chance: 0.0", "drop-chance: 0.05", "drop-chance: 1.0").accendi();
        CraftPlayer anna = b.server.join("Anna");
        // Livello 42: i drop guadagnano 2 * 0.84 = 1.68 volte, l'esperienza 3 * 0.84 = 2.52.
        Mob z = b.nasce(ZOMBIE, "world", 0, -50, 0);
        // An off-hand bone that always drops; with it present, the bone count below stays at 2
        // instead of growing like the flesh.
        z.getEquipment().setItem(EquipmentSlot.OFF_HAND, new ItemStack(BONE, 2));
        z.getEquipment().setDropChance(EquipmentSlot.OFF_HAND, 1f);
        EntityDeathEvent e = b.muore(z, anna, prede(), 5);
        // 2 × (1 + 1.68) = 5.36 gives 5 flesh, and 5 × (1 + 2.52) = 17.6 gives the 18 experience
        // checked below.
        assertEquals(5, quanti(e, ROTTEN_FLESH));
        assertEquals(2, quanti(e, BONE));
        assertEquals(1, quanti(e, ZOMBIE_HEAD));
        assertEquals(18, e.getDroppedExp());
        assertTrue(quanti(e, IRON_INGOT) >= 1 && quanti(e, IRON_INGOT) <= 2, e.getDrops().toString());
        assertEquals(0, quanti(e, EMERALD) + quanti(e, DIAMOND));
        assertEquals(1, quanti(e, IRON_HELMET) + quanti(e, IRON_CHESTPLATE) + quanti(e, IRON_LEGGINGS) + quanti(e, IRON_BOOTS));
        assertEquals(1, quanti(e, IRON_SWORD) + quanti(e, IRON_AXE));

        // No killer: drops and experience must come back exactly as given.
        EntityDeathEvent senza = b.muore(b.nasce(ZOMBIE, "world", 0, -50, 0), null, prede(), 5);
        assertEquals(prede(), senza.getDrops());
        assertEquals(5, senza.getDroppedExp());
    }

    @Test
    void leTesteSiMoltiplicanoSeRichiesto() throws Exception {
        Banco b = new Banco(dir).config("multiply-heads: false", "multiply-heads: true").accendi();
        EntityDeathEvent e = b.muore(b.nasce(ZOMBIE, "world", 0, -50, 0), b.server.join("Anna"), prede(), 5);
        assertEquals(3, quanti(e, ZOMBIE_HEAD));
    }

    @Test
    void ilLimiteDelleUccisioniValePerTipoEZona() throws Exception {
        Banco b = new Banco(dir).config("kills: 30", "kills: 2").accendi();
        CraftPlayer anna = b.server.join("Anna");
        // The notice arrives as a component and is compared as plain text, so the two-character
        // &-codes are stripped from the translation first.
        String avviso = Lang.t(anna, "loot.limit").replaceAll("&.", "");
        for (int i = 0; i < 2; i++) assertEquals(18, b.muore(b.nasce(ZOMBIE, "world", 0, -50, 0), anna, prede(), 5).getDroppedExp());
        // Due chunk piu' in la' si e' ancora nella zona, tre no; un altro tipo conta a parte.
        for (int i = 0; i < 2; i++) {
            // x 32, z -32 is chunk (2, -2), still inside the zone of the first two kills, so with
            // the limit at 2 these kills get nothing extra.
            EntityDeathEvent e = b.muore(b.nasce(ZOMBIE, "world", 32, -50, -32), anna, prede(), 5);
            assertEquals(prede(), e.getDrops());
            assertEquals(5, e.getDroppedExp());
        }
        // The limit notice is sent once, not once per capped kill.
        assertEquals(1, anna.getMessages().stream().filter(m -> PlainTextComponentSerializer.plainText().serialize(m).equals(avviso)).count());
        // x 48 is chunk 3, outside the zone, so the count there starts fresh.
        assertEquals(18, b.muore(b.nasce(ZOMBIE, "world", 48, -50, 0), anna, prede(), 5).getDroppedExp());
        assertEquals(18, b.muore(b.nasce(SKELETON, "world", 0, -50, 0), anna, prede(), 5).getDroppedExp());
    }

    @Test
    void laPuliziaToglieLeCodeScaduteEIChunkNonSiConfondono() {
        Map<String, Map<String, Map<Long, ArrayDeque<Long>>>> uccisioni = new HashMap<>();
        Map<Long, ArrayDeque<Long>> chunk = new HashMap<>();
        chunk.put(Bottino.chunk(0, -1), new ArrayDeque<>(List.of(100L, 900L)));
        chunk.put(Bottino.chunk(1, -1), new ArrayDeque<>(List.of(100L, 400L)));
        uccisioni.put("world", new HashMap<>(Map.of("zombie", chunk)));
        uccisioni.put("world_nether", new HashMap<>(Map.of("zombie", new HashMap<>(Map.of(Bottino.chunk(0, 0),
            new ArrayDeque<>(List.of(100L)))))));
        // The cutoff falls between 400 and 900: the (1, -1) queue ends at 400 and is removed, and
        // the nether world, left with no queues, goes as a whole.
        Bottino.pulisci(uccisioni, 1000, 500);
        // Resta solo la coda la cui ultima uccisione e' ancora nella finestra.
        assertEquals(Set.of("world"), uccisioni.keySet());
        assertEquals(Set.of(Bottino.chunk(0, -1)), chunk.keySet());
        // Sign-swapped coordinates must give distinct keys.
        assertNotEquals(Bottino.chunk(0, -1), Bottino.chunk(-1, -1));
        assertNotEquals(Bottino.chunk(-1, 0), Bottino.chunk(0, -1));
    }
}
