package it.f66.weyland;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Localization: every message and text lives in {@code lang/<code>.yml}. The texts ship
 * inside the jar and are the default and also the migration base. Each language in
 * {@code Config.LINGUE} is extracted into the plugin's {@code lang/} folder, together with a
 * {@code .<code>.jar.yml} pristine copy, used only as the comparison base when the jar changes.
 * <p>
 * Order on every load: 1. the jar's English (fallback) — 2. the jar's configured language (if
 * other) — 3. {@code lang/<configured>.yml} from the plugin folder, if it exists. Keys missing
 * from the active file fall back to the English ones; an unknown language only logs a warning.
 * Texts are YAML strings or lists of strings (lists are joined with a newline).
 * <p>
 * The migration compares, for each default, the pristine copy of the previous jar with the
 * current file: an unchanged key receives the new jar text, a changed key is kept. The file is
 * only rewritten when its values actually change.
 */
final class Lang {

    /** la lingua base, sempre presente nel jar e usata come ripiego */
    static final String BASE = "en";

    /**
     * Texts use '&' as the colour prefix and accept hex colours, so a lang file can hold "&a" as
     * well as hex codes; both t/c and colori go through this one serializer.
     */
    private static final LegacyComponentSerializer AMP = LegacyComponentSerializer.builder()
            .character('&').hexColors().build();

    /**
     * Volatile because imposta and carica can run on one thread while t() reads on another; each
     * field is read once into a local before use.
     */
    private static volatile String lingua = BASE;
    private static volatile Map<String, Object> testi;

    private Lang() {}

    /** il codice lingua attivo */
    static String lingua() {
        return lingua;
    }

    /**
     * Sets the active language (pure state, no I/O). Lowercase, non-blank;
     * changing the code invalidates the cache so the next read reloads it.
     */
    static synchronized void imposta(String nuova) {
        // Null or blank falls back to "en"; " IT " becomes "it", so the cache key and the file
        // name always match the lowercase code.
        String prossima = (nuova == null || nuova.isBlank()) ? BASE : nuova.trim().toLowerCase(Locale.ROOT);
        String corrente = lingua;
        lingua = prossima;
        // The cache is dropped only on a real change, so calling imposta with the current code
        // keeps the loaded texts, including the folder overrides.
        if (!prossima.equals(corrente)) {
            testi = null;
        }
    }

    /**
     * Loads the texts (see the class javadoc) and performs the migration of the default
     * files.
     */
    static void carica(Plugin plugin, String scelta) {
        imposta(scelta);
        Logger log = plugin.getLogger();
        Map<String, Object> mappa = new HashMap<>();
        try {
            // 1. default inglese (ripiego: mai vuoto, anche a lingua sconosciuta)
            unisci(mappa, dalJar(BASE));
            // 2. lingua configurata, se e' nel jar
            if (!BASE.equals(lingua)) {
                // The configured language is merged over English, so its keys win while English
                // still covers any key it lacks; dalJar returns null for a language not in the
                // jar, and unisci ignores null.
                unisci(mappa, dalJar(lingua));
            }
            // 3. migrazione dei jar-default nella cartella (estrae i mancanti,
            //    aggiorna i predefiniti dopo un aggiornamento del jar)
            for (String codice : Config.LINGUE) {
                // Each language is migrated in its own try, so a broken file for one code only
                // logs and never stops the others or the load of the active texts.
                try {
                    aggiornaFile(plugin.getDataFolder(), codice, dalJarTesto(codice), log);
                } catch (Throwable t) {
                    log.log(Level.WARNING, di("lang/" + codice + ".yml non aggiornato",
                            "lang/" + codice + ".yml not updated"), t);
                }
            }
            // lingua sconosciuta: nessun jar, nessun file in cartella
            if (!Config.LINGUE.contains(lingua) && dalJarTesto(lingua) == null
                    && !new File(plugin.getDataFolder(), "lang/" + lingua + ".yml").isFile()) {
                // This warning only fires when the jar has no such file, the folder has none
                // either and the code is not configured; the English map is still used.
                log.warning(di("lingua '" + lingua + "' sconosciuta: manca lang/" + lingua
                        + ".yml, uso l'inglese",
                        "unknown language '" + lingua + "': lang/" + lingua
                        + ".yml is missing, using English"));
            }
            // 4. la tua copia nella cartella del server (se esiste)
            File file = new File(plugin.getDataFolder(), "lang/" + lingua + ".yml");
            if (file.isFile()) {
                // The folder copy is merged last so the server's own edits override both jar
                // layers, key by key.
                unisci(mappa, leggi(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
            }
        } catch (Throwable t) {
            // yaml rotto, cartella mancante ... restano i testi uniti fin qui
            log.log(Level.WARNING, di("lang/" + lingua + ".yml non letto, uso i testi del jar",
                    "lang/" + lingua + ".yml could not be read, using the built-in texts"), t);
        }
        // The map is built locally and published with one write, so readers see either the old
        // texts or the complete new ones; on any failure the texts merged so far are still
        // published.
        synchronized (Lang.class) {
            testi = mappa; // atomico: mai una cache a meta' del riempimento
        }
    }

    /** un testo, con i segnaposto {@code %nome%} sostituiti a coppie (nome, valore, ...) */
    static String t(CommandSender mittente, String chiave, Object... coppie) {
        // A missing key returns the key itself, so a missing text shows up as its name rather than
        // as null.
        Object voce = mappa().get(chiave);
        String testo;
        if (voce instanceof List<?> righe) {
            testo = String.join("\n", righe.stream().map(String::valueOf).toList());
        } else {
            testo = voce == null ? chiave : String.valueOf(voce);
        }
        return sostituisci(testo, coppie);
    }

    /** come {@link #t} ma gia' come componente, con i codici colore & */
    static Component c(CommandSender mittente, String chiave, Object... coppie) {
        return AMP.deserialize(t(mittente, chiave, coppie));
    }

    /** un testo o una lista di testi, sempre come lista di righe */
    static List<String> righe(CommandSender mittente, String chiave, Object... coppie) {
        Object voce = mappa().get(chiave);
        List<String> fuori = new ArrayList<>();
        if (voce instanceof List<?> lista) {
            for (Object r : lista) {
                fuori.add(sostituisci(String.valueOf(r), coppie));
            }
        } else {
            fuori.add(sostituisci(voce == null ? chiave : String.valueOf(voce), coppie));
        }
        return fuori;
    }

    /** frammento di chat con colori &-codici */
    static Component colori(String testo) {
        return AMP.deserialize(testo);
    }

    /** il locale della lingua attiva, per formattare i numeri nei messaggi */
    static Locale locale() {
        // Only "it" has its own number format; every other language formats with Locale.ROOT.
        return "it".equals(lingua) ? Locale.ITALY : Locale.ROOT;
    }

    /** testo condizionato alla lingua: l'italiano se la lingua attiva e' "it", altrimenti l'inglese */
    static String di(String italiano, String inglese) {
        return "it".equals(lingua) ? italiano : inglese;
    }

    private static String sostituisci(String testo, Object... coppie) {
        // Arguments are taken in pairs; a trailing odd argument is ignored. For ("n", 3) the text
        // "%n% mobs" becomes "3 mobs".
        for (int i = 0; i + 1 < coppie.length; i += 2) {
            testo = testo.replace("%" + coppie[i] + "%", String.valueOf(coppie[i + 1]));
        }
        return testo;
    }

    // -- fonti ---------------------------------------------------------------

    /**
     * The cached texts; if missing: English in jar (fallback) + configured language in jar.
     */
    private static Map<String, Object> mappa() {
        // A null cache, after imposta changed the language, is rebuilt from the jar only; the
        // folder file is read only by carica.
        Map<String, Object> corrente = testi;
        if (corrente != null) {
            return corrente;
        }
        String codice = lingua;
        Map<String, Object> fresca = new HashMap<>();
        try {
            // A broken jar YAML keeps whatever was merged before the exception, so English alone
            // can survive a bad translation.
            unisci(fresca, dalJar(BASE));
            if (!BASE.equals(codice)) {
                unisci(fresca, dalJar(codice));
            }
        } catch (InvalidConfigurationException ignored) {
            // ignorato: restano i testi gia' uniti
        }
        // Published only if no newer language or texts came meanwhile (imposta and carica write
        // under the same lock); otherwise this reader alone uses what it built.
        synchronized (Lang.class) {
            if (testi == null && codice.equals(lingua)) {
                testi = fresca;
            }
        }
        return fresca;
    }

    private static void unisci(Map<String, Object> fuori, YamlConfiguration fonte) {
        if (fonte == null) {
            return;
        }
        // With deep keys, sections are skipped and only leaves are stored, giving dotted keys such
        // as "info.surface".
        for (String k : fonte.getKeys(true)) {
            if (!fonte.isConfigurationSection(k)) {
                fuori.put(k, fonte.get(k));
            }
        }
    }

    /**
     * The migration of one default. A missing file is extracted together with its pristine
     * copy. Otherwise, for every leaf key of the current file, against the copy recorded from
     * the previous jar (or the jar itself if there is none): unchanged and present in the jar =
     * new jar text, changed or absent from the jar = kept. The file is rewritten only if its
     * values change; the pristine copy is then refreshed to the current jar text.
     * Returns true if it wrote the file.
     */
    static boolean aggiornaFile(File cartella, String codice, String testoJar, Logger log)
            throws IOException, InvalidConfigurationException {
        // A language missing from the jar has nothing to migrate, so its folder file is never
        // touched.
        if (testoJar == null) {
            return false;
        }
        File cartellaLang = new File(cartella, "lang");
        File fileAttivo = new File(cartellaLang, codice + ".yml");
        File fileJar = new File(cartellaLang, "." + codice + ".jar.yml");
        cartellaLang.mkdirs();
        // First run: the file and its pristine copy are written together, so the next comparison
        // has a base.
        if (!fileAttivo.isFile()) {
            Files.writeString(fileAttivo.toPath(), testoJar, StandardCharsets.UTF_8);
            Files.writeString(fileJar.toPath(), testoJar, StandardCharsets.UTF_8);
            return true;
        }
        String testoAttivo = Files.readString(fileAttivo.toPath(), StandardCharsets.UTF_8);
        YamlConfiguration jar = leggi(testoJar);
        YamlConfiguration suo = leggi(testoAttivo);
        // Without the pristine copy the jar itself is the base, so a value equal to the jar counts
        // as unchanged and any other value counts as edited.
        YamlConfiguration jarPrecedente = fileJar.isFile()
                ? leggi(Files.readString(fileJar.toPath(), StandardCharsets.UTF_8)) : null;
        // The result starts from the jar text, so keys new in the jar are added and the user's
        // values are copied on top.
        YamlConfiguration unito = leggi(testoJar);
        for (String chiave : suo.getKeys(true)) {
            if (suo.isConfigurationSection(chiave)) {
                continue;
            }
            Object valore = suo.get(chiave);
            // A value counts as changed when it differs from the previous jar's text, not from the
            // new one; this way an untouched old default still receives the new wording.
            boolean cambiato = !Objects.equals(valore, (jarPrecedente != null ? jarPrecedente : jar).get(chiave));
            if (jar.contains(chiave) && !cambiato) {
                continue; // invariato e presente nel jar: prende il testo NUOVO
            }
            unito.set(chiave, valore); // cambiato o senza un corrispondente nel jar: resta quello del file
        }
        // Only the leaf values are compared, so changes to comments or formatting alone never
        // cause a rewrite.
        boolean riscritto = !valori(unito).equals(valori(suo));
        if (riscritto) {
            String testo = Config.fineRiga(unito.saveToString(), testoAttivo);
            // scrittura su file temporaneo e poi spostamento sopra l'originale
            Path tmp = fileAttivo.toPath().resolveSibling(codice + ".yml.nuovo");
            Files.writeString(tmp, testo, StandardCharsets.UTF_8);
            Files.move(tmp, fileAttivo.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log.info(di("lang/" + codice + ".yml aggiornato con i testi nuovi del jar (i tuoi restano)",
                    "lang/" + codice + ".yml updated with the new built-in texts (yours are kept)"));
        }
        // The pristine copy is refreshed even when nothing was rewritten, so the next jar update
        // compares against this jar's text.
        if (!fileJar.isFile() || !Files.readString(fileJar.toPath(), StandardCharsets.UTF_8).equals(testoJar)) {
            Files.writeString(fileJar.toPath(), testoJar, StandardCharsets.UTF_8);
        }
        return riscritto;
    }

    private static Map<String, Object> valori(YamlConfiguration y) {
        Map<String, Object> fuori = new HashMap<>();
        unisci(fuori, y);
        return fuori;
    }

    /** il testo del file di lingua come sta nel jar, o null se manca */
    static String dalJarTesto(String lingua) {
        try (InputStream in = Lang.class.getClassLoader().getResourceAsStream("lang/" + lingua + ".yml")) {
            // A missing resource and a read error both give null, so callers cannot tell the two
            // apart.
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static YamlConfiguration dalJar(String lingua) throws InvalidConfigurationException {
        String testo = dalJarTesto(lingua);
        return testo == null ? null : leggi(testo);
    }

    private static YamlConfiguration leggi(String testo) throws InvalidConfigurationException {
        return Config.leggi(testo);
    }
}
