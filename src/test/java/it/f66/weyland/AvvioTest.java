/*
 * Checks startup on the Banco bench: a plain start must write the default config and language
 * files, copy config.yml unchanged and log the status line. With a plugin named LevelledMobs
 * enabled first, a SEVERE line is logged, yet info and reload still answer.
 */
package it.f66.weyland;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvvioTest {
    @TempDir
    Path dir;

    @Test
    void avvioScriveIFileEDiceLoStato() throws Exception {
        Banco b = new Banco(dir).accendi();
        for (String f : List.of("config.yml", "config-it.yml", "lang/en.yml", "lang/it.yml"))
            assertTrue(Files.isRegularFile(b.file(f)), f);
        assertTrue(b.log.contains("INFO Weyland active: surface levels 1-5, down to level 50 at the bottom;"
            + " depth from height (no MMS); truce: on (action bar); nameplates: on."), b.log.toString());
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(b.file("config.yml")));
    }

    @Test
    void conLevelledMobsRestaFermoESoloReload() throws Exception {
        // Banco.accendi enables the plugins added with altro before Weyland, so Weyland finds
        // LevelledMobs already enabled.
        Banco b = new Banco(dir).altro("LevelledMobs", Banco.Finto.class, "4.0").accendi();
        assertTrue(b.log.stream().anyMatch(r -> r.startsWith("SEVERE") && r.contains("LevelledMobs")), b.log.toString());
        assertTrue(b.console("wy info").get(0).contains("LevelledMobs"));
        assertTrue(b.console("wy reload").get(0).startsWith("Weyland reloaded."));
    }
}
