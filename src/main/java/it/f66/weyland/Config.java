package it.f66.weyland;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Aggiornamento del config.yml mantenendo scelte, commenti e chiavi ignote.
 *
 * Il config di serie sta nel jar. Al boot si confronta con quello del cliente:
 * quello che manca si aggiunge, quello che e' stato rinominato si rinomina, e
 * solo se cambia qualcosa si riscrive il file (dopo una copia di sicurezza).
 */
final class Config {

    /**
     * A key in this list is compared, never renamed or reported as unknown.
     */
    static final String VERSIONE = "config-version";

    /** Il file di serie della lingua predefinita. */
    static final String FILE = "config.yml";

    /** La chiave del codice lingua nel config. */
    static final String LINGUA = "language";

    /** Lingue di cui c'e' il config di serie nel jar. */
    static final List<String> LINGUE = List.of("en", "it");

    /** La lingua di quando il config non la diceva. */
    static final String LINGUA_VECCHI = "it";

    /**
     * Maximum length of a logged list line before it wraps.
     */
    private static final int LARGHEZZA = 160;

    private Config() {}

    /**
     * Una chiave rinominata da una versione del config: i valori sotto il nome
     * vecchio passano sotto il nome nuovo.
     */
    record Rinomina(int versione, String vecchio, String nuovo) {}

    /** Un vecchio valore di una chiave, valido fino a una versione del config. */
    record Valore(int versione, String chiave, Object vecchio) {}

    /**
     * Se nel config c'e' ancora esattamente il valore vecchio, viene tolto per
     * far vincere il default nuovo.
     */
    static List<Valore> valori = List.of();

    /**
     * L'esito del confronto: il testo nuovo, le chiavi aggiunte, sconosciute,
     * rinominate, i conflitti da segnalare, se il file va scritto e se
     * l'aggiornamento e' fermo.
     */
    record Esito(String testo, List<String> aggiunte, List<String> sconosciute,
                 List<String> rinominate, List<String> conflitti, boolean daScrivere, boolean fermo) {}

    /**
     * Traduzione delle chiavi e dei valori-testo, per i file con config-version
     * sotto la versione indicata.
     *
     * @param versione la config-version da cui in poi il file e' gia' tradotto
     * @param chiavi chiave vecchia -> chiave nuova
     * @param valori testo vecchio (minuscolo, senza spazi ai lati) -> testo nuovo
     * @param via chiavi da togliere dal file
     */
    record Traduzione(int versione, Map<String, String> chiavi, Map<String, String> valori,
                      List<String> via) {}

    /**
     * Al boot: confronta (e se serve aggiorna) il config.yml, poi scrive le
     * copie nelle altre lingue. Senza rinomine e senza traduzione.
     */
    static void aggiorna(Plugin plugin) {
        aggiorna(plugin, List.of());
    }

    static void aggiorna(Plugin plugin, List<Rinomina> rinominati) {
        aggiorna(plugin, rinominati, null);
    }

    static void aggiorna(Plugin plugin, List<Rinomina> rinominati, Traduzione traduzione) {
        Logger log = plugin.getLogger();
        try {
            File esistente = new File(plugin.getDataFolder(), FILE);
            // With no file yet, the messages use English, matching config.yml as the English
            // template.
            String lingua = esistente.isFile()
                    ? linguaDi(Files.readString(esistente.toPath(), StandardCharsets.UTF_8))
                    : "en";
            Lang.imposta(lingua);
            // Prima il modello nella lingua del file, poi quello predefinito.
            String modello;
            try {
                modello = risorsa(plugin, modello(lingua));
                if (modello == null) {
                    modello = risorsa(plugin, FILE);
                }
                if (modello == null) {
                    log.severe(Lang.di("config.yml non aggiornato: il jar non ne ha uno dentro. Non ho toccato il tuo file.",
                            "config.yml not updated: the jar has none inside. Your file was not touched."));
                    return;
                }
            } catch (IOException e) {
                log.log(Level.SEVERE, Lang.di("config.yml non aggiornato: non riesco a leggere quello dentro il jar. Non ho toccato il tuo file.",
                        "config.yml not updated: cannot read the one inside the jar. Your file was not touched."), e);
                return;
            }
            // The plugin is reloaded only when the file was actually rewritten.
            if (aggiorna(plugin.getDataFolder(),
                    modello, rinominati, traduzione, log) != null) {
                plugin.reloadConfig();
            }
            // Copies are written from whatever is on disk now, whether or not it was just
            // rewritten.
            copie(plugin, rinominati, traduzione);
        } catch (Throwable t) {
            // Qualunque cosa si rompa qui, il plugin parte col config che c'e'.
            log.log(Level.SEVERE, Lang.di("config.yml non aggiornato per un imprevisto; il plugin parte lo stesso con il config che c'e'.",
                    "config.yml not updated because of an unexpected error; the plugin starts anyway with the current config."), t);
        }
    }

    /** Il modello di serie per una lingua ("config.yml" per l'inglese). */
    static String modello(String lingua) {
        return "en".equals(lingua) ? FILE : "config-" + lingua + ".yml";
    }

    /** La lingua dichiarata dal config, it se non la dice o non si legge. */
    static String linguaDi(String contenuto) {
        try {
            Object v = leggi(contenuto).get(LINGUA);
            // A config with no language key counts as an Italian one.
            return v == null ? LINGUA_VECCHI : String.valueOf(v).trim().toLowerCase(Locale.ROOT);
        } catch (InvalidConfigurationException e) {
            return LINGUA_VECCHI;
        }
    }

    /** Una risorsa del jar come testo, o null se non c'e'. */
    private static String risorsa(Plugin plugin, String nome) throws IOException {
        try (InputStream in = plugin.getResource(nome)) {
            return in == null ? null
                    : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Scrive config-<lingua>.yml per ogni altra lingua che ha un modello nel
     * jar, solo se il contenuto cambia.
     */
    static void copie(Plugin plugin, List<Rinomina> rinominati, Traduzione traduzione) {
        Logger log = plugin.getLogger();
        File attuale = new File(plugin.getDataFolder(), FILE);
        try {
            if (!attuale.isFile()) {
                return;
            }
            String contenuto = Files.readString(attuale.toPath(), StandardCharsets.UTF_8);
            String origine = linguaDi(contenuto);
            for (String lingua : LINGUE) {
                if (lingua.equals(origine)) {
                    continue;
                }
                String modello = risorsa(plugin, modello(lingua));
                // Skip a template whose declared language differs from its file name, so no copy
                // is written with the wrong language.
                if (modello == null || !lingua.equals(linguaDi(modello))) {
                    continue;
                }
                String copia = copia(contenuto, modello, lingua, rinominati, traduzione);
                File dove = new File(plugin.getDataFolder(), "config-" + lingua + ".yml");
                // Rewrite a copy only when its content changed, so unchanged boots leave the files
                // alone.
                if (dove.isFile() && Files.readString(dove.toPath(), StandardCharsets.UTF_8).equals(copia)) {
                    continue;
                }
                Files.writeString(dove.toPath(), copia, StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            log.log(Level.WARNING, Lang.di("copie del config nelle altre lingue non scritte",
                    "could not write the config copies in the other languages"), t);
        }
    }

    /**
     * La copia del config per un'altra lingua: il tuo file confrontato col
     * modello di quella lingua, con la lingua e la config-version del modello.
     */
    static String copia(String tuo, String modelloLingua, String lingua,
                        List<Rinomina> rinominati, Traduzione traduzione)
            throws InvalidConfigurationException {
        YamlConfiguration fusa = leggi(confronta(tuo, modelloLingua, rinominati, traduzione).testo());
        // The copy always takes the target language and, when the template has one, the template's
        // config-version, whatever the user's file says.
        fusa.set(LINGUA, lingua);
        Object versione = leggi(modelloLingua).get(VERSIONE);
        if (versione != null) {
            fusa.set(VERSIONE, versione);
        }
        // Line endings follow the user's file, not the template.
        return fineRiga(fusa.saveToString(), tuo);
    }

    /**
     * Il confronto tra il file e il modello, scritto solo se serve.
     *
     * @return l'esito se il file e' stato riscritto, null altrimenti.
     */
    static Esito aggiorna(File cartella, String modello, List<Rinomina> rinominati, Logger log) {
        return aggiorna(cartella, modello, rinominati, null, log);
    }

    static Esito aggiorna(File cartella, String modello, List<Rinomina> rinominati,
                          Traduzione traduzione, Logger log) {
        File attuale = new File(cartella, FILE);
        if (!attuale.isFile()) {
            return null;
        }
        String contenuto;
        Esito esito;
        try {
            contenuto = Files.readString(attuale.toPath(), StandardCharsets.UTF_8);
            // Messages follow the file's own language, which may differ from the one set by the
            // caller.
            Lang.imposta(linguaDi(contenuto));
            esito = confronta(contenuto, modello, rinominati, traduzione);
        } catch (Throwable t) {
            log.log(Level.SEVERE, Lang.di("config.yml non aggiornato: non si riesce a leggerlo per intero (YAML rotto, file monco, caratteri strani). Non ho toccato niente: guarda quel file, rimettilo a posto e riavvia. Intanto il plugin parte con quello che c'e'.",
                    "config.yml not updated: it cannot be read in full (broken YAML, truncated file, odd characters). Nothing was touched: check that file, fix it and restart. Meanwhile the plugin starts with what is there."), t);
            return null;
        }
        if (!esito.daScrivere()) {
            conflitti(log, esito);
            if (esito.fermo()) {
                // inAttesa counts the new keys held back until the empty keys reported above are
                // fixed.
                int inAttesa = esito.aggiunte().size();
                log.warning("config.yml: " + Lang.di((inAttesa == 0 ? "l'aggiornamento aspetta: riparte"
                        : inAttesa == 1 ? "c'e' 1 chiave nuova che aspetta: arriva"
                        : "ci sono " + inAttesa + " chiavi nuove che aspettano: arrivano")
                        + " al primo riavvio dopo che hai sistemato le righe qui sopra.",
                        (inAttesa == 0 ? "the update is waiting: it resumes"
                        : inAttesa == 1 ? "1 new key is waiting: it arrives" : inAttesa + " new keys are waiting: they arrive")
                        + " at the first restart after you fix the lines above."));
            }
            return null;
        }

        // The new text goes into a sibling file in the same folder, so the later move stays within
        // one file system.
        Path next = attuale.toPath().resolveSibling(FILE + ".nuovo");
        try {
            // La scrittura completa nel .nuovo lascia il file vero ancora
            // vecchio se si interrompe qualcosa.
            Files.writeString(next, fineRiga(esito.testo(), contenuto), StandardCharsets.UTF_8);
        } catch (IOException e) {
            pulisci(next);
            log.log(Level.SEVERE, Lang.di("config.yml non aggiornato: non riesco a scrivere config.yml.nuovo. Non ho toccato niente.",
                    "config.yml not updated: cannot write config.yml.nuovo. Nothing was touched."), e);
            return null;
        }

        // The backup folder name has one-second resolution. Two rewrites within the same second
        // hit an existing file, Files.copy throws, and the update is abandoned.
        String quando = "backup-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        try {
            File copia = new File(cartella, quando);
            copia.mkdirs();
            // The backup must exist before the rename. Any failure here stops everything, and the
            // real file stays untouched.
            Files.copy(attuale.toPath(), new File(copia, FILE).toPath());
        } catch (IOException e) {
            pulisci(next);
            log.log(Level.SEVERE, Lang.di("config.yml non aggiornato: non riesco a fare la copia di sicurezza in " + quando + ". Non ho toccato niente: senza la copia non riscrivo.",
                    "config.yml not updated: cannot make the backup copy in " + quando + ". Nothing was touched: without the copy I do not rewrite."), e);
            return null;
        }

        try {
            // This step is reached only after both the new file and the backup exist.
            rinomina(next, attuale);
        } catch (IOException e) {
            pulisci(next);
            log.log(Level.SEVERE, Lang.di("config.yml non aggiornato: la rinomina di config.yml.nuovo non e' riuscita. Il tuo file e' ancora quello di prima (una copia e' in " + quando + ").",
                    "config.yml not updated: renaming config.yml.nuovo failed. Your file is still the old one (a copy is in " + quando + ")."), e);
            return null;
        }

        racconta(log, esito, quando);
        return esito;
    }

    /** Il confronto senza traduzione: testo prima, testo dopo. */
    static Esito confronta(String tuo, String modello, List<Rinomina> rinominati)
            throws InvalidConfigurationException {
        return confronta(tuo, modello, rinominati, null);
    }

    static Esito confronta(String tuo, String modello, List<Rinomina> rinominati, Traduzione traduzione)
            throws InvalidConfigurationException {
        YamlConfiguration diSerie = leggi(modello);
        YamlConfiguration vecchio = leggi(tuo);
        List<String> aggiunte = new ArrayList<>();
        List<String> sconosciute = new ArrayList<>();
        List<String> rinominate = new ArrayList<>();
        List<String> daAggiustare = new ArrayList<>();
        boolean tradotta = false;
        // La traduzione viene prima del confronto, cosi' le chiavi tradotte non
        // risultano sconosciute.
        if (traduzione != null
                && vecchio.getInt(VERSIONE, 0) < traduzione.versione()) {
            for (String c : traduzione.via()) {
                if (vecchio.contains(c)) {
                    vecchio.set(c, null);
                    daAggiustare.add(c + Lang.di(": tolto, i testi ora stanno in lang/<lingua>.yml (se l'avevi cambiato, il tuo e' nella copia di sicurezza: rimettilo li')",
                            ": removed, texts now live in lang/<language>.yml (if you had changed it, yours is in the backup copy: put it back there)"));
                }
            }
            // Only top-level names go through parola here. Deeper names and string values are
            // handled recursively by traduci.
            YamlConfiguration copiaTradotta = new YamlConfiguration();
            YamlConfiguration copiaOriginale = new YamlConfiguration();
            for (String chiave : vecchio.getKeys(false)) {
                copiaTradotta.set(parola(traduzione, chiave), traduci(traduzione, vecchio.get(chiave)));
                copiaOriginale.set(chiave, vecchio.get(chiave));
            }
            // Conta come tradotta solo se il testo e' davvero cambiato. Both texts are built
            // without comments, so comments alone never count as a translation.
            tradotta = !copiaTradotta.saveToString().equals(copiaOriginale.saveToString());
            // If nothing in the catalogue matched, the file is kept as read, comments included,
            // and the translation alone never forces a rewrite.
            if (tradotta) {
                vecchio = leggi(copiaTradotta.saveToString());
            }
        }
        YamlConfiguration out = leggi(modello);

        // Le chiavi senza valore nel file originale.
        List<String> nulle = nulle(tuo);

        // A config-version left without a value must not block the update, because the version is
        // always taken from the template or from the file further below.
        nulle.remove(VERSIONE);

        // Le chiavi rinominate dopo la versione del file passano sotto il nome nuovo.
        int versioneVecchio = vecchio.getInt(VERSIONE, 0);
        for (Rinomina r : rinominati) {
            // A rename applies only if it was introduced after the file's version. A file at
            // version 3 skips renames marked 3 or lower.
            if (r.versione() <= versioneVecchio) {
                continue;
            }
            List<String> siHa = sotto(vecchio, r.vecchio());
            if (siHa.isEmpty()) {
                continue;
            }
            Map<String, Object> mappate = new LinkedHashMap<>();
            for (String k : siHa) {
                // The old prefix is swapped for the new one. Renaming "a.b" to "x" turns "a.b.c"
                // into "x.c", and "a.b" itself into "x".
                mappate.put(r.nuovo() + k.substring(r.vecchio().length()), vecchio.get(k));
            }
            // Se nel file ci sono sia la vecchia sia la nuova non scelgo: lo segnalo.
            List<String> occupati = new ArrayList<>();
            for (String k : mappate.keySet()) {
                if (vecchio.contains(k)) {
                    occupati.add(k);
                }
            }
            // If any target key already exists, the whole rename is skipped, both the old and the
            // new keys stay as written, and the clash is only reported.
            if (!occupati.isEmpty()) {
                daAggiustare.add(Lang.di(r.vecchio() + " si chiama " + r.nuovo() + " dalla versione " + r.versione()
                        + ", ma nel tuo file ci sono tutti e due: tengo " + String.join(", ", occupati)
                        + " come l'hai scritto e lascio " + r.vecchio() + " dov'e'. Guardali tu e togli quello di troppo.",
                        r.vecchio() + " is called " + r.nuovo() + " since version " + r.versione()
                        + ", but your file has both: I keep " + String.join(", ", occupati)
                        + " as you wrote it and leave " + r.vecchio() + " where it is."
                        + " Check them and remove the extra one."));
                continue;
            }
            // The old group is cleared before its leaves are written under the new name, so the
            // value never exists under both names.
            vecchio.set(r.vecchio(), null);
            for (Map.Entry<String, Object> e : mappate.entrySet()) {
                poni(vecchio, e.getKey(), e.getValue());
            }
            rinominate.add(r.vecchio() + " -> " + r.nuovo());
        }
        if (tradotta) {
            rinominate.add(Lang.di("tutte le chiavi, dall'italiano all'inglese",
                    "all keys, from Italian to English"));
        }

        for (Valore rimosso : valori) {
            // An old value is dropped only when the file predates that Valore's version and still
            // holds exactly that value. Numbers are compared by value, so a file with 1.0 matches
            // an old 1. Once dropped, the key is re-added from the template as a new key.
            if (rimosso.versione() > versioneVecchio && vecchio.isSet(rimosso.chiave())
                    && uguale(vecchio.get(rimosso.chiave()), rimosso.vecchio())) {
                vecchio.set(rimosso.chiave(), null);
            }
        }

        // Nuove chiavi col valore di default, commento ufficiale incluso.
        for (String chiave : foglie(diSerie)) {
            // Skip a template key whose ancestor is a plain value in the file, because that value
            // occupies the path and the key cannot be placed under it.
            if (VERSIONE.equals(chiave) || occupataDa(vecchio, chiave) != null) {
                continue;
            }
            if (!vecchio.contains(chiave)) {
                // Una chiave lasciata senza valore nel file non si riempie col default.
                if (svuotataDa(nulle, chiave) != null) {
                    continue;
                }
                // out was loaded from the template, so an added key already carries its default
                // and its official comment. Here it is only recorded.
                aggiunte.add(chiave);
                continue;
            }
            if (vecchio.isConfigurationSection(chiave)) {
                if (diSerie.isConfigurationSection(chiave)) {
                    continue;
                }
                daAggiustare.add(chiave + Lang.di(": nel tuo file c'e' un gruppo di chiavi, il plugin si aspetta "
                        + genere(diSerie.get(chiave)) + ". Tengo il tuo, ma il plugin non lo leggera'.",
                        ": your file has a group of keys, the plugin expects " + genere(diSerie.get(chiave))
                        + ". I keep yours, but the plugin will not read it."));
                // The user's group replaces the template's plain value in the output. poni creates
                // it empty, and its leaves are filled in by the unknown-keys loop below.
                poni(out, chiave, vecchio.get(chiave));
                continue;
            }
            // Il valore del file resta; se e' di un altro genere lo segnalo.
            Object ho = vecchio.get(chiave);
            String trovato = genere(ho), serve = genere(diSerie.get(chiave));
            if (!trovato.equals(serve)) {
                daAggiustare.add(chiave + Lang.di(": nel tuo file c'e' " + trovato + ", il plugin si aspetta "
                        + serve + ". Tengo il tuo, ma il plugin non lo leggera'.",
                        ": your file has " + trovato + ", the plugin expects " + serve
                        + ". I keep yours, but the plugin will not read it."));
            }
            // The user's value always wins over the default, even when it has a different type.
            poni(out, chiave, ho);
        }

        for (String chiave : nulle) {
            daAggiustare.add(chiave + Lang.di(": nel tuo file la chiave c'e' ma non ha nessun valore, e per il server"
                    + " e' come se non ci fosse. Finche' e' cosi' non riscrivo il file: dalle un valore o toglila,"
                    + " e al riavvio dopo l'aggiornamento riparte da solo.",
                    ": the key is in your file but has no value, so for the server it does not exist."
                    + " Until that changes I do not rewrite the file: give it a value or remove it,"
                    + " and the update resumes by itself at the next restart."));
        }

        // Le chiavi che il modello non ha restano nel file, e si segnalano.
        for (String sconosciuta : foglie(vecchio)) {
            // This reads as VERSIONE, or (present in the template and not a group). Keys the
            // template defines as plain values were already handled above.
            if (VERSIONE.equals(sconosciuta) || diSerie.contains(sconosciuta)
                    && !diSerie.isConfigurationSection(sconosciuta)) {
                continue;
            }
            if (diSerie.isConfigurationSection(sconosciuta)) {
                if (vecchio.isConfigurationSection(sconosciuta)) {
                    // A group in both the file and the template is fine. Its leaves are handled
                    // one by one.
                    continue;
                }
                // Il file ha un valore dove il modello ha un gruppo: le chiavi del gruppo non entrano.
                List<String> dentro = sotto(diSerie, sconosciuta);
                daAggiustare.add(sconosciuta + Lang.di(": nel tuo file c'e' " + genere(vecchio.get(sconosciuta))
                        + ", il plugin si aspetta un gruppo di chiavi. Tengo il tuo,"
                        + " e cosi' " + dentro.size() + (dentro.size() == 1 ? " chiave nuova non entra ("
                        : " chiavi nuove non entrano (") + String.join(", ", dentro) + ").",
                        ": your file has " + genere(vecchio.get(sconosciuta))
                        + ", the plugin expects a group of keys. I keep yours, so "
                        + dentro.size() + (dentro.size() == 1 ? " new key does not fit ("
                        : " new keys do not fit (") + String.join(", ", dentro) + ")."));
            } else {
                sconosciute.add(sconosciuta);
            }
            // Every unknown or mismatched key from the file is copied into the output, so nothing
            // the user wrote is lost.
            poni(out, sconosciuta, vecchio.get(sconosciuta));
        }

        // I commenti del file passano avanti dove il modello non ne ha.
        for (String chiave : vecchio.getKeys(true)) {
            if (!out.contains(chiave)) {
                continue;
            }
            commenti(vecchio, diSerie, out, chiave);
        }

        // Se il modello non ha config-version, resta quella del file.
        Object versioneModello = diSerie.get(VERSIONE);
        // With no version in the template, the file's own version is carried over instead of being
        // dropped.
        if (versioneModello == null && vecchio.get(VERSIONE) != null) {
            poni(out, VERSIONE, vecchio.get(VERSIONE));
        }

        // A version that differs from the template's is reason enough to rewrite, even with no
        // other change.
        boolean versioneCambiata = versioneModello != null
                && !versioneModello.equals(vecchio.get(VERSIONE));
        boolean daScrivere = !(aggiunte.isEmpty() && rinominate.isEmpty()
                && !versioneCambiata && !tradotta);
        // Con chiavi senza valore il file non si riscrive (salvo traduzione) e l'aggiornamento resta fermo.
        return new Esito(out.saveToString(), aggiunte, sconosciute, rinominate, daAggiustare,
                daScrivere && nulle.isEmpty() || tradotta,
                daScrivere && !nulle.isEmpty());
    }

    private static void racconta(Logger log, Esito esito, String backup) {
        int n = esito.aggiunte().size();
        log.info(FILE + Lang.di(" aggiornato: " + (n == 0 ? "nessuna chiave nuova"
                        : n == 1 ? "1 chiave nuova" : n + " chiavi nuove")
                        + "; il tuo file di prima e' in ",
                " updated: " + (n == 0 ? "no new keys" : n == 1 ? "1 new key" : n + " new keys")
                + "; your previous file is in ") + backup + "/" + FILE);
        elenca(log, Level.INFO, Lang.di("  chiavi nuove", "  new keys"), esito.aggiunte());
        elenca(log, Level.INFO, Lang.di("  chiavi rinominate", "  renamed keys"), esito.rinominate());
        elenca(log, Level.WARNING,
                Lang.di("  chiavi che il plugin non prevede piu', le ho lasciate dove sono",
                "  keys the plugin no longer uses, left where they are"), esito.sconosciute());
        conflitti(log, esito);
    }

    private static void conflitti(Logger log, Esito esito) {
        for (String c : esito.conflitti()) {
            log.warning(FILE + ": " + c);
        }
    }

    private static void elenca(Logger log, Level livello, String intestazione, List<String> voci) {
        if (voci.isEmpty()) {
            return;
        }
        StringBuilder riga = new StringBuilder(intestazione).append(": ");
        // The first item always sits on the header line, however long it is. Continuation lines
        // are indented by 4 spaces.
        int rientro = intestazione.length() + 2;
        for (int i = 0; i < voci.size(); i++) {
            String voce = voci.get(i) + (i + 1 < voci.size() ? "," : "");
            // Wrap before an item when adding it, plus a space, would pass LARGHEZZA characters.
            // Each item keeps its trailing comma.
            if (riga.length() > rientro && riga.length() + 1 + voce.length() > LARGHEZZA) {
                log.log(livello, riga.toString());
                riga = new StringBuilder("    ");
                rientro = 4;
            } else if (riga.length() > rientro) {
                riga.append(' ');
            }
            riga.append(voce);
        }
        log.log(livello, riga.toString());
    }

    /** parseComments tiene i commenti, width(Integer.MAX_VALUE) evita che le
     *  righe lunghe vadano a capo. */
    static YamlConfiguration leggi(String testo) throws InvalidConfigurationException {
        YamlConfiguration out = new YamlConfiguration();
        out.options().parseComments(true);
        out.options().width(Integer.MAX_VALUE);
        out.loadFromString(testo);
        return out;
    }

    /** Le chiavi del file il cui valore e' null, lette direttamente con SnakeYaml. */
    static List<String> nulle(String testo) {
        // Limiti alzati e chiavi doppie ammesse: qui si cercano solo i null.
        LoaderOptions opzioni = new LoaderOptions();
        // The caps are lifted because this pass only looks for nulls. Limits on the real load
        // still come from leggi.
        opzioni.setMaxAliasesForCollections(Integer.MAX_VALUE);
        opzioni.setCodePointLimit(Integer.MAX_VALUE);
        opzioni.setNestingDepthLimit(Integer.MAX_VALUE);
        opzioni.setAllowDuplicateKeys(true);
        List<String> out = new ArrayList<>();
        // The config is parsed raw here because the Bukkit view cannot tell a key with no value
        // from a missing key. A second parse of the same text cannot fail where leggi succeeded.
        Object documento = new Yaml(new SafeConstructor(opzioni)).load(testo);
        // An empty document or a non-map root yields no keys.
        if (documento instanceof Map<?, ?> radice) {
            cercaNulle(radice, "", out);
        }
        return out;
    }

    /** La chiave senza valore che e' la chiave stessa o un suo antenato, o null. */
    static String svuotataDa(List<String> svuote, String chiave) {
        if (svuote.contains(chiave)) {
            return chiave;
        }
        // Every proper ancestor prefix is checked in turn. For "a.b.c" the checks are "a", then
        // "a.b".
        for (int i = chiave.indexOf('.'); i >= 0; i = chiave.indexOf('.', i + 1)) {
            String prefisso = chiave.substring(0, i);
            if (svuote.contains(prefisso)) {
                return prefisso;
            }
        }
        return null;
    }

    private static void cercaNulle(Map<?, ?> mappa, String sopra, List<String> out) {
        for (Map.Entry<?, ?> voce : mappa.entrySet()) {
            // Dotted paths match the Bukkit path separator. The key b under a gives "a.b".
            String chiave = sopra.isEmpty() ? String.valueOf(voce.getKey()) : sopra + "." + voce.getKey();
            Object valore = voce.getValue();
            if (valore == null) {
                out.add(chiave);
            } else if (valore instanceof Map<?, ?> sotto) {
                cercaNulle(sotto, chiave, out);
            }
        }
    }

    /** I commenti di quella chiave nel config vecchio passano avanti, ma solo
     *  dove il modello non ne ha. */
    private static void commenti(ConfigurationSection vecchio, ConfigurationSection modello,
                                 ConfigurationSection out, String chiave) {
        List<String> prima = vecchio.getComments(chiave);
        if (!prima.isEmpty() && modello.getComments(chiave).isEmpty()) {
            out.setComments(chiave, prima);
        }
        List<String> dopo = vecchio.getInlineComments(chiave);
        if (!dopo.isEmpty() && modello.getInlineComments(chiave).isEmpty()) {
            out.setInlineComments(chiave, dopo);
        }
    }

    /** Le chiavi senza figli, contando i gruppi vuoti come foglie. */
    static List<String> foglie(ConfigurationSection sezione) {
        List<String> out = new ArrayList<>();
        for (String chiave : sezione.getKeys(true)) {
            ConfigurationSection s = sezione.getConfigurationSection(chiave);
            // Empty groups count as leaves, so a "x: {}" in the template can still be added.
            if (s == null || s.getKeys(false).isEmpty()) {
                out.add(chiave);
            }
        }
        return out;
    }

    /** Le chiavi foglia sotto una chiave di gruppo, o la chiave stessa se non e' un gruppo o e' vuoto. */
    static List<String> sotto(ConfigurationSection sezione, String chiave) {
        ConfigurationSection s = sezione.getConfigurationSection(chiave);
        if (s == null) {
            return sezione.contains(chiave) ? List.of(chiave) : List.of();
        }
        List<String> out = new ArrayList<>();
        for (String sotto : foglie(s)) {
            out.add(chiave + "." + sotto);
        }
        // An empty group is returned as itself, so renames and messages still see it.
        return out.isEmpty() ? List.of(chiave) : out;
    }

    /** La chiave-foglia antenato che occupa gia' il posto, o null. */
    static String occupataDa(ConfigurationSection sezione, String chiave) {
        // Same walk as svuotataDa. Only an ancestor holding a plain value counts as occupying the
        // key.
        for (int i = chiave.indexOf('.'); i >= 0; i = chiave.indexOf('.', i + 1)) {
            String prefisso = chiave.substring(0, i);
            if (sezione.contains(prefisso) && !sezione.isConfigurationSection(prefisso)) {
                return prefisso;
            }
        }
        return null;
    }

    /** Le chiavi foglia vanno scritte col valore, i gruppi si creano vuoti. */
    static void poni(ConfigurationSection sezione, String chiave, Object valore) {
        // Groups are never copied by reference, only created empty. Their leaves arrive
        // separately, each through its own key.
        if (valore instanceof ConfigurationSection) {
            sezione.createSection(chiave);
        } else {
            sezione.set(chiave, valore);
        }
    }

    /** I numeri si confrontano per valore (1 e 1.0 sono uguali), il resto con Objects.equals. */
    static boolean uguale(Object uno, Object due) {
        if (uno instanceof Number n1 && due instanceof Number n2) {
            // Double.compare also treats NaN as equal to NaN, and 0.0 as different from -0.0.
            return Double.compare(n1.doubleValue(), n2.doubleValue()) == 0;
        }
        return Objects.equals(uno, due);
    }

    /** Il genere di un valore, per i messaggi. */
    static String genere(Object valore) {
        if (valore == null) {
            return Lang.di("niente", "nothing");
        } else if (valore instanceof Boolean) {
            return Lang.di("vero/falso", "true/false");
        } else if (valore instanceof Number) {
            return Lang.di("un numero", "a number");
        } else if (valore instanceof String) {
            return Lang.di("del testo", "text");
        } else if (valore instanceof List) {
            return Lang.di("un elenco", "a list");
        } else if (valore instanceof ConfigurationSection || valore instanceof Map) {
            return Lang.di("un gruppo di chiavi", "a group of keys");
        }
        return valore.getClass().getSimpleName();
    }

    /** La chiave tradotta, o la stessa se il catalogo non la conosce. */
    private static String parola(Traduzione traduzione, String chiave) {
        return traduzione.chiavi().getOrDefault(chiave, chiave);
    }

    /** Traduce chiavi e valori-testo, anche dentro gruppi ed elenchi; il resto resta com'e'. */
    private static Object traduci(Traduzione traduzione, Object valore) {
        if (valore instanceof ConfigurationSection s) {
            Map<String, Object> mappa = new LinkedHashMap<>();
            for (String chiave : s.getKeys(false)) {
                mappa.put(parola(traduzione, chiave), traduci(traduzione, s.get(chiave)));
            }
            return mappa;
        }
        if (valore instanceof Map<?, ?> mappa) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> voce : mappa.entrySet()) {
                out.put(parola(traduzione, String.valueOf(voce.getKey())), traduci(traduzione, voce.getValue()));
            }
            return out;
        }
        if (valore instanceof List<?> lista) {
            List<Object> out = new ArrayList<>();
            for (Object elemento : lista) {
                out.add(traduci(traduzione, elemento));
            }
            return out;
        }
        if (valore instanceof String s) {
            // Lookup keys are trimmed and lowercased, so " On " matches "on". A string with no
            // match keeps its original spacing and case.
            return traduzione.valori().getOrDefault(s.trim().toLowerCase(Locale.ROOT), s);
        }
        return valore;
    }

    /** Se il file originale ha fine riga CRLF, il testo nuovo li usa anche lui. */
    static String fineRiga(String contenuto, String originale) {
        if (!originale.contains("\r\n")) {
            return contenuto;
        }
        // Normalising to LF first keeps text that already has CRLF from becoming CR CR LF.
        return contenuto.replace("\r\n", "\n").replace("\n", "\r\n");
    }

    private static void rinomina(Path da, File a) throws IOException {
        try {
            // An atomic replace means readers see either the old file or the new one. When the
            // file system cannot do it, a plain replacing move is used instead.
            Files.move(da, a.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(da, a.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void pulisci(Path quello) {
        try {
            Files.deleteIfExists(quello);
        } catch (IOException ignorato) {
            // Un .nuovo orfano e' innocuo: il successivo lo sovrascrive.
        }
    }
}
