/*
 * Runs the plugin with a fake MMS plugin, then checks three things: the startup log reports the
 * link, mob levels follow the depth MMS returns, and a throwing MMS makes the level fall back to
 * height with a single warning.
 */
package it.f66.weyland;

import static org.bukkit.entity.EntityType.ZOMBIE;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfonditaTest {
    @TempDir
    Path dir;

    /** Un MMS finto: profondita' 2.5 dappertutto, o un errore se rotto. */
    public static class Mms extends JavaPlugin {
        /**
         * The flag is static and volatile so the test thread can break the fake while the plugin
         * calls it. It is reset at both ends because static state outlives this test.
         */
        static volatile boolean rotto;

        public double profondita(Location punto, boolean superficie) {
            if (rotto) throw new IllegalStateException("guasto");
            return 2.5;
        }
    }

    @Test
    void conMmsLaProfonditaEDiMmsFincheNonSiRompe() throws Exception {
        Mms.rotto = false;
        Banco b = new Banco(dir).altro("MMS", Mms.class, "1.0").accendi();
        assertTrue(b.log.contains("INFO Linked to MMS 1.0: the depth comes from MMS."), b.log.toString());
        assertTrue(b.log.stream().anyMatch(r -> r.startsWith("INFO Weyland active:") && r.contains("depth from MMS;")));
        // 2.5 sta a meta' tra 20 e 35.
        assertEquals(27, b.plugin.statistiche.livello(b.nasce(ZOMBIE, "world", 0, 100, 0)));
        Mms.rotto = true;
        // Once MMS throws, the zombie at y -50 gets level 42. This is the same level the skeleton
        // at y -50 gets in VarieTest without MMS.
        assertEquals(42, b.plugin.statistiche.livello(b.nasce(ZOMBIE, "world", 0, -50, 0)));
        assertTrue(b.log.contains("WARNING MMS failed to give the depth, using the height until the next reload: "
            + "java.lang.IllegalStateException: guasto"), b.log.toString());
        Mms.rotto = false;
    }
}
