/*
 * Covers the language setting and the per-language message files: Italian texts reach the console,
 * an unknown code falls back to English with a warning, and Lang.aggiornaFile merges a new bundled
 * file into the user's copy.
 */
package it.f66.weyland;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LangTest {
    @TempDir
    Path dir;

    @Test
    void inItalianoITestiSonoItalianiEIFileCiSono() throws Exception {
        Banco b = new Banco(dir).config("language: en", "language: it").accendi();
        // The console receives the translation with its &-codes removed.
        assertEquals(Lang.t(null, "command.player-not-found").replaceAll("&.", ""), b.console("wy tregua Nessuno").get(0));
        assertTrue(Files.readString(Path.of("src/main/resources/lang/it.yml")).contains(Lang.t(null, "command.player-not-found")));
        // Next to each language file, a hidden .jar.yml copy of the bundled text is written.
        for (String f : List.of("lang/en.yml", "lang/it.yml", "lang/.en.jar.yml", "lang/.it.jar.yml"))
            assertTrue(Files.isRegularFile(b.file(f)), f);
    }

    @Test
    void unaLinguaSconosciutaDaLInglese() throws Exception {
        Banco b = new Banco(dir).config("language: en", "language: xx").accendi();
        assertTrue(b.log.contains("WARNING unknown language 'xx': lang/xx.yml is missing, using English"), b.log.toString());
        assertEquals("Player not found. From the console, name an online player.", b.console("wy truce Nobody").get(0));
    }

    @Test
    void laMigrazioneTieneLeModificheERinnovaIlResto() throws Exception {
        List<String> log = new ArrayList<>();
        String jar1 = "a: uno\nb: due\n", jar2 = "a: UNO\nb: DUE\nc: tre\n";
        assertTrue(Lang.aggiornaFile(dir.toFile(), "en", jar1, Banco.registro(log)));
        Path file = dir.resolve("lang/en.yml");
        Files.writeString(file, "a: uno\nb: mio\n");
        // Three-way merge against the stored .jar.yml: a, untouched by the user, takes the new
        // UNO; b, edited, keeps mio; c is new and gets added.
        assertTrue(Lang.aggiornaFile(dir.toFile(), "en", jar2, Banco.registro(log)));
        var y = Config.leggi(Files.readString(file));
        assertEquals("UNO", y.getString("a"));
        assertEquals("mio", y.getString("b"));
        assertEquals("tre", y.getString("c"));
        // The stored copy becomes jar2, the base for the next merge.
        assertEquals(jar2, Files.readString(dir.resolve("lang/.en.jar.yml")));
        // Con niente di cambiato il file non si riscrive.
        assertFalse(Lang.aggiornaFile(dir.toFile(), "en", jar2, Banco.registro(log)));
    }
}
