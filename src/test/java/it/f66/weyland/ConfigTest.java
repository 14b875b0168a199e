/*
 * Verifies how Config updates a user's config.yml against the bundled template: missing keys
 * return with their template comments while user comments and unknown keys stay, the old file goes
 * to a backup, old Italian keys are translated, an empty value or unreadable YAML holds the update
 * back, and versioned renames move values or report clashes. The last test parses both bundled
 * configs through Impostazioni.
 */
package it.f66.weyland;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir
    Path dir;

    /**
     * The bundled template, read once; leggi turns any read failure into an unchecked exception so
     * it can initialise this static field.
     */
    static final String MODELLO = leggi("src/main/resources/config.yml");

    static String leggi(String file) {
        try {
            return Files.readString(Path.of(file));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void allAvvioLaChiaveMancanteTornaETuttoIlRestoResta() throws Exception {
        // Drops close-distance, adds a user comment and appends a key the template lacks.
        String vecchio = MODELLO.replace("  close-distance: 6\n", "")
            .replace("    level-2: 20\n", "    # mine\n    level-2: 20\n") + "# kept\nmy-key: 7\n";
        Banco b = new Banco(dir);
        Files.createDirectories(b.file("."));
        Files.writeString(b.file("config.yml"), vecchio);
        b.accendi();

        String nuovo = Files.readString(b.file("config.yml"));
        // The restored key comes back with its template comment.
        assertTrue(nuovo.contains("  # Distance in blocks for the close-only mobs.\n  close-distance: 6\n"), nuovo);
        assertTrue(nuovo.contains("    # mine\n    level-2: 20\n"), nuovo);
        assertTrue(nuovo.contains("# kept\nmy-key: 7\n"), nuovo);
        assertTrue(b.log.contains("WARNING   keys the plugin no longer uses, left where they are: my-key"), b.log.toString());
        try (var copie = Files.list(b.file("."))) {
            // The backup is a directory whose name starts with backup- and holds the file as it
            // was before the update.
            Path backup = copie.filter(p -> p.getFileName().toString().startsWith("backup-")).findFirst().orElseThrow();
            assertEquals(vecchio, Files.readString(backup.resolve("config.yml")));
        }
        // The restored close-distance is also the value the plugin now uses.
        assertEquals(6, b.plugin.cfg.targhetteVicino);
    }

    @Test
    void unVecchioFileItalianoVieneTradotto() throws Exception {
        Files.writeString(dir.resolve("config.yml"), "livelli:\n  minimo: 3\n  superficie: [2, 4]\ntregua:\n  abilitata: false\n"
            + "bottino:\n  limite:\n    messaggio: Basta!\n    uccisioni: 12\ncategorie:\n  bronzo:\n    gruppi: [volanti, pacifici]\n");
        List<String> log = new ArrayList<>();
        // Arguments: the data folder, the template text, no renames, the translation table and a
        // collecting logger.
        Config.Esito esito = Config.aggiorna(dir.toFile(), MODELLO, List.of(), Impostazioni.TRADUZIONE, Banco.registro(log));

        YamlConfiguration y = Config.leggi(Files.readString(dir.resolve("config.yml")));
        assertEquals(3, y.getInt("levels.min"));
        assertEquals(List.of(2, 4), y.getIntegerList("levels.surface"));
        assertFalse(y.getBoolean("truce.enabled", true));
        assertEquals(12, y.getInt("loot.limit.kills"));
        // Values are translated too: volanti and pacifici become flying and passive.
        assertEquals(List.of("flying", "passive"), y.getStringList("categories.bronze.groups"));
        assertEquals(2, y.getInt("config-version"));
        // bottino.limite.messaggio has no counterpart in the template, so it is dropped and only
        // named in a warning.
        assertFalse(y.contains("livelli") || y.contains("loot.limit.messaggio") || y.contains("loot.limit.message"));
        assertTrue(esito.sconosciute().isEmpty(), esito.sconosciute().toString());
        assertTrue(log.stream().anyMatch(r -> r.startsWith("WARNING") && r.contains("bottino.limite.messaggio")), log.toString());
    }

    @Test
    void unaChiaveVuotaTrattieneLAggiornamento() throws Exception {
        // An empty value for nameplates.seconds plus a missing close-distance: the missing key is
        // counted but not written.
        String vecchio = MODELLO.replace("  seconds: 5\n", "  seconds:\n").replace("  close-distance: 6\n", "");
        Files.writeString(dir.resolve("config.yml"), vecchio);
        List<String> log = new ArrayList<>();
        // null means nothing was written; the file below stays byte for byte the same.
        assertNull(Config.aggiorna(dir.toFile(), MODELLO, List.of(), Impostazioni.TRADUZIONE, Banco.registro(log)));
        assertEquals(vecchio, Files.readString(dir.resolve("config.yml")));
        assertTrue(log.stream().anyMatch(r -> r.startsWith("WARNING config.yml: nameplates.seconds:")), log.toString());
        assertTrue(log.stream().anyMatch(r -> r.contains("1 new key is waiting")), log.toString());

        // Sotto la versione della traduzione, i soli commenti non contano come traduzione.
        Config.Esito esito = Config.confronta(vecchio.replace("config-version: 2", "config-version: 1")
            .replace("    level-2: 20\n", "    # mine\n    level-2: 20\n"), MODELLO, List.of(), Impostazioni.TRADUZIONE);
        assertEquals(List.of(), esito.rinominate());
        assertFalse(esito.daScrivere());
        assertTrue(esito.fermo() && esito.testo().contains("    # mine\n    level-2: 20\n"), esito.testo());
    }

    @Test
    void unYamlRottoNonSiTocca() throws Exception {
        // An unclosed flow list makes the text unreadable as YAML.
        String rotto = "levels: [1, 2\n  max: 3\n";
        Files.writeString(dir.resolve("config.yml"), rotto);
        List<String> log = new ArrayList<>();
        assertNull(Config.aggiorna(dir.toFile(), MODELLO, List.of(), Impostazioni.TRADUZIONE, Banco.registro(log)));
        assertEquals(rotto, Files.readString(dir.resolve("config.yml")));
        // Un file che non si legge conta come italiano, e il messaggio lo segue.
        assertTrue(log.get(0).startsWith("SEVERE config.yml non aggiornato: non si riesce a leggerlo"), log.toString());
    }

    @Test
    void leRinomineSpostanoIValoriOSegnalanoIDoppioni() throws Exception {
        // Template at version 3, with a rename old to new that applies to files below version 3.
        String modello = "config-version: 3\nnew:\n  k: 0\n  j: 0\n";
        List<Config.Rinomina> rinomine = List.of(new Config.Rinomina(3, "old", "new"));
        // A version 2 file with only old: k=1 moves under new, and j is filled from the template.
        Config.Esito esito = Config.confronta("config-version: 2\nold:\n  k: 1\n", modello, rinomine);
        YamlConfiguration y = Config.leggi(esito.testo());
        assertEquals(1, y.getInt("new.k"));
        assertEquals(0, y.getInt("new.j", -1));
        assertFalse(y.contains("old"));
        assertEquals(List.of("old -> new"), esito.rinominate());

        // With both old and new present, the rename is skipped as a conflict and new keeps its own
        // value 2.
        esito = Config.confronta("config-version: 2\nold:\n  k: 1\nnew:\n  k: 2\n", modello, rinomine);
        assertTrue(esito.rinominate().isEmpty());
        assertEquals(1, esito.conflitti().size());
        assertEquals(2, Config.leggi(esito.testo()).getInt("new.k"));
        // Un file gia' alla versione della rinomina non si tocca.
        assertTrue(Config.confronta("config-version: 3\nold:\n  k: 1\n", modello, rinomine).rinominate().isEmpty());
    }

    @Test
    void iConfigDiSerieSiLeggonoSenzaErrori() throws Exception {
        for (String file : List.of("config.yml", "config-it.yml")) {
            Impostazioni cfg = new Impostazioni(Config.leggi(leggi("src/main/resources/" + file)));
            assertEquals(List.of(), cfg.errori, file);
            // Each bundled config defines three loot extras.
            assertEquals(3, cfg.bottino.extra.size(), file);
        }
    }
}
