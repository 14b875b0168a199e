/*
 * Drives the /wy command from the console and from a player on the Banco bench: status, summon,
 * timings, reload, truce, tab completion and info on the mob being looked at. Italian aliases such
 * as evoca, tempi, ricarica, tregua and azzera are checked alongside the English names.
 */
package it.f66.weyland;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComandiTest {
    @TempDir
    Path dir;

    /**
     * The status line for the bundled config; the reload test derives its expected text by
     * swapping the surface range.
     */
    static final String STATO = "Weyland active: surface levels 1-5, down to level 50 at the bottom;"
        + " depth from height (no MMS); truce: on (action bar); nameplates: on.";

    /** Cambia config.yml dopo l'avvio. */
    static void modifica(Banco b, String vecchio, String nuovo) throws Exception {
        // Edits only the file on disk; the running plugin sees the change only after wy reload.
        Path f = b.file("config.yml");
        Files.writeString(f, Files.readString(f).replace(vecchio, nuovo));
    }

    @Test
    void statoDaConsole() throws Exception {
        Banco b = new Banco(dir).accendi();
        assertEquals(List.of(STATO), b.console("wy"));
        assertEquals(List.of(STATO), b.console("wy info"));
        // An unknown subcommand answers with the help text.
        assertTrue(b.console("wy boh").get(0).startsWith("Weyland commands:\n/wy info"));
    }

    @Test
    void evocaDaConsole() throws Exception {
        Banco b = new Banco(dir).accendi();
        assertEquals(List.of("Summoned zombie at level 10."), b.console("wy summon zombie 10 100 70 100 world"));
        // A requested level of 80 comes back as 50, the bottom level in the status line; "weyland"
        // works as the command name too.
        assertEquals(List.of("Summoned zombie at level 50."), b.console("weyland summon zombie 80 100 70 100 world"));
        assertEquals(List.of("Summoned zombie at level 4."), b.console("wy evoca zombie 4 0 70 0 world"));
        assertEquals(3, b.server.getWorld("world").getEntities().size());
        assertEquals(List.of("Usage: /wy summon <type> [level]"), b.console("wy summon"));
        assertEquals(List.of("Unknown entity type: stone"), b.console("wy summon stone 1 0 0 0 world"));
        assertEquals(List.of("text_display is not a mob."), b.console("wy summon text_display 1 0 0 0 world"));
        assertEquals(List.of("Not a valid level: abc"), b.console("wy summon zombie abc 0 0 0 world"));
        // An unknown world name makes the console usage line the reply.
        assertEquals(List.of("From the console: /wy summon <type> <level> <x> <y> <z> <world>"),
            b.console("wy summon zombie 3 0 0 0 nowhere"));
        assertEquals(List.of("The coordinates must be numbers."), b.console("wy summon zombie 3 a b c world"));
        // The failed summons spawned nothing: the count is still the three from above.
        assertEquals(3, b.server.getWorld("world").getEntities().size());
    }

    @Test
    void tempiSpentiAccesiEAzzerati() throws Exception {
        Banco b = new Banco(dir).accendi();
        assertEquals(List.of("Time measurements are off (timings.enabled in config.yml).",
            "Mobs waiting for a level: 0, levelled so far: 0", "No time measurements yet."), b.console("wy timings"));

        modifica(b, "timings:\n  enabled: false", "timings:\n  enabled: true");
        modifica(b, "csv-seconds: 0", "csv-seconds: 1");
        b.console("wy reload");
        b.server.tick(45);
        List<String> righe = b.console("wy tempi");
        assertTrue(righe.get(1).startsWith("Measured ticks: "), righe.toString());
        assertTrue(righe.stream().anyMatch(r -> r.startsWith("sguardo: ")), righe.toString());
        Path csv = b.file("tempi.csv");
        // The CSV rows appear over wall-clock time, so the file is polled every 20 ms for up to 5
        // s until two _tick rows exist.
        long attesa = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < attesa && (!Files.exists(csv) || Files.readAllLines(csv).stream().filter(r -> r.contains(";_tick;")).count() < 2))
            Thread.sleep(20);
        List<String> file = Files.readAllLines(csv);
        assertEquals("ms_epoch;voce;chiamate;totale_ms;peggiore_ms", file.get(0));
        assertEquals(2, file.stream().filter(r -> r.contains(";_tick;")).count(), file.toString());

        assertEquals(List.of("Timings reset."), b.console("wy timings azzera"));
        assertEquals("No time measurements yet.", b.console("wy timings").get(1));
    }

    @Test
    void ricaricaConConfigCambiatoORotto() throws Exception {
        Banco b = new Banco(dir).accendi();
        modifica(b, "surface: [1, 5]", "surface: [2, 7]");
        // The reply is the reload prefix followed by the status with the new range 2-7.
        assertEquals(List.of("Weyland reloaded. " + STATO.replace("1-5", "2-7")), b.console("wy reload"));

        // The missing closing bracket makes the YAML unreadable.
        modifica(b, "surface: [2, 7]", "surface: [3, 9");
        List<String> righe = b.console("wy ricarica");
        assertTrue(righe.get(0).startsWith("config.yml cannot be read, the previous settings are kept: "), righe.toString());
        // The settings from the last good reload, surface starting at 2, stay in force.
        assertEquals(2, b.plugin.cfg.superficieMin);
        assertTrue(b.log.stream().anyMatch(r -> r.startsWith("SEVERE config.yml cannot be read")), b.log.toString());
    }

    @Test
    void treguaDaConsoleSenzaGiocatore() throws Exception {
        Banco b = new Banco(dir).accendi();
        assertEquals(List.of("Player not found. From the console, name an online player."), b.console("wy truce Nobody"));
        assertEquals(List.of("Player not found. From the console, name an online player."), b.console("wy tregua"));
    }

    @Test
    void completamento() throws Exception {
        Banco b = new Banco(dir).accendi();
        var console = b.server.getConsoleSender();
        // Subcommands are offered in this fixed order and under their English names only.
        assertEquals(List.of("info", "truce", "summon", "timings", "reload"), b.server.tabComplete(console, "wy "));
        assertEquals(List.of("truce", "timings"), b.server.tabComplete(console, "wy t"));
        // Entity type names are filtered by the typed prefix.
        assertEquals(List.of("zombie", "zombie_villager", "zombified_piglin"), b.server.tabComplete(console, "wy summon z"));
        assertEquals(List.of("reset"), b.server.tabComplete(console, "wy timings "));
    }

    @Test
    void infoESummonScrittiDaUnGiocatore() throws Exception {
        Banco b = new Banco(dir).accendi();
        CraftPlayer p = b.server.join("Anna");
        Mob z = b.nasce(EntityType.ZOMBIE, "world", 0.5, 64, 5.5);
        // The zombie stands at (0.5, 64, 5.5) and the gaze aims one block above its feet, so it is
        // the target.
        Banco.guarda(p, 0.5, 65, 5.5);
        List<String> righe = b.scrive(p, "wy info");
        assertEquals(3, righe.size(), righe.toString());
        assertEquals("zombie - level " + b.plugin.statistiche.livello(z) + " - challenge normal", righe.get(0));
        // At y 64 on the surface the depth is 0.00.
        assertEquals("Level from: surface (depth 0.00)", righe.get(1));
        assertTrue(righe.get(2).startsWith("Health "), righe.get(2));
        b.plugin.tregua.tocca(z, 2);
        // tocca(z, 2) puts a level 2 truce on the zombie, which adds a fourth line.
        assertEquals("Weakened by a level 2 truce: no loot or experience.", b.scrive(p, "wy info").get(3));

        Banco.guarda(p, 0.5, 100, 0.5);
        assertTrue(b.scrive(p, "wy info").get(0).startsWith("Look at a mob within 48 blocks to see its details.\n"));

        Banco.guarda(p, 0.5, 64, 8.7);
        assertEquals(List.of("Summoned zombie at level 5."), b.scrive(p, "wy summon zombie 5"));
        Mob evocato = b.mondo().getEntitiesByClass(Mob.class).stream().filter(m -> m != z).findFirst().orElseThrow();
        // The summon lands at (0.5, 64, 8.5), the middle of block x 0, z 8, beneath the look point
        // at z 8.7.
        assertEquals(0, evocato.getLocation().distanceSquared(new Location(b.mondo(), 0.5, 64, 8.5)));
        assertEquals(5, b.plugin.statistiche.livello(evocato));
    }
}
