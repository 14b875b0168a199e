/*
 * Reads a Bukkit FileConfiguration once, in the constructor, and turns it into final fields the
 * rest of the plugin reads: level ranges, the depth scale, challenge and per-type stat tables,
 * category rules, nameplate formats and colors, sun damage, truce settings, excluded worlds,
 * timings and the loot tables. Numbers are clamped, and unknown mob names, groups or stat keys are
 * skipped, with each problem added as a translated message to errori so the caller can report it
 * after construction. Regola decides whether a live mob falls in a category, and Categorie is an
 * initially empty cache of per-type category results filled in by its callers.
 */
package it.f66.weyland;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hoglin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.WaterMob;

/**
 * Le impostazioni del plugin, lette dal config e convalidate una volta sola.
 *
 * <p>Ogni valore fuori intervallo, non numerico o sconosciuto viene raccolto in {@link #errori}; i numeri fuori
 * intervallo vengono riportati al bordo più vicino.
 */
final class Impostazioni {

    /** I problemi trovati nel config. */
    final List<String> errori = new ArrayList<>();

    /** La traduzione dei vecchi nomi italiani delle chiavi e dei valori nei nomi inglesi. */
    static final Config.Traduzione TRADUZIONE = new Config.Traduzione(2, Map.ofEntries(
        Map.entry("livelli", "levels"), Map.entry("minimo", "min"), Map.entry("massimo", "max"),
        Map.entry("superficie", "surface"), Map.entry("profondita", "depth"),
        Map.entry("soglia-superficie", "surface-threshold"), Map.entry("inizio-grotte", "caves-start"),
        Map.entry("livello-1", "level-1"), Map.entry("livello-2", "level-2"), Map.entry("livello-3", "level-3"),
        Map.entry("fondo", "bottom"), Map.entry("zona-libera", "free-zone"), Map.entry("anello", "ring"),
        Map.entry("sfide", "challenges"), Map.entry("normale", "normal"), Map.entry("bronzo", "bronze"),
        Map.entry("vita", "health"), Map.entry("velocita", "speed"), Map.entry("danno", "damage"),
        Map.entry("danno-a-distanza", "ranged-damage"), Map.entry("raggio-inseguimento", "follow-range"),
        Map.entry("esperienza", "experience"), Map.entry("armatura", "armor"), Map.entry("robustezza", "toughness"),
        Map.entry("contraccolpo", "knockback"), Map.entry("resistenza-contraccolpo", "knockback-resistance"),
        Map.entry("velocita-volo", "flying-speed"), Map.entry("rinforzi-zombie", "zombie-reinforcements"),
        Map.entry("categorie", "categories"), Map.entry("gruppi", "groups"), Map.entry("tipi", "types"),
        Map.entry("tranne", "except"), Map.entry("targhetta-ridotta", "reduced-nameplate"),
        Map.entry("solo-da-vicino", "close-only"), Map.entry("sfida", "challenge"),
        Map.entry("ritocchi", "overrides"), Map.entry("targhette", "nameplates"),
        Map.entry("abilitate", "enabled"), Map.entry("secondi", "seconds"),
        Map.entry("distanza-sguardo", "look-distance"), Map.entry("distanza-vicino", "close-distance"),
        Map.entry("altezza", "height"), Map.entry("formato", "format"),
        Map.entry("formato-ridotto", "reduced-format"), Map.entry("morte", "death"),
        Map.entry("morte-ridotta", "reduced-death"), Map.entry("messaggi-di-morte", "death-messages"),
        Map.entry("colori-livello", "level-colors"), Map.entry("altro", "other"),
        Map.entry("colori-vita", "health-colors"), Map.entry("colore-vita-altro", "health-color-other"),
        Map.entry("bottino", "loot"),
        Map.entry("oggetto", "item"), Map.entry("quanti", "amount"), Map.entry("probabilita", "chance"),
        Map.entry("livello-minimo", "min-level"), Map.entry("armi-armature", "weapons-armor"),
        Map.entry("armature", "armor-items"), Map.entry("armi", "weapons"), Map.entry("indossati", "worn-chance"),
        Map.entry("massimo-armature", "max-armor"), Map.entry("massimo-armi", "max-weapons"),
        Map.entry("probabilita-drop", "drop-chance"), Map.entry("massimo-armature-drop", "max-armor-drops"),
        Map.entry("massimo-armi-drop", "max-weapon-drops"), Map.entry("teste-moltiplicate", "multiply-heads"),
        Map.entry("limite", "limit"), Map.entry("uccisioni", "kills"), Map.entry("raggio-chunk", "chunk-radius"),
        Map.entry("minuti", "minutes"), Map.entry("sole", "sun"), Map.entry("tregua", "truce"),
        Map.entry("abilitata", "enabled"), Map.entry("raggio", "radius"),
        Map.entry("memoria-minuti", "memory-minutes"), Map.entry("morte-sottoterra", "underground-death"),
        Map.entry("danni-ridotti", "damage-reduction"), Map.entry("livello-massimo", "max-level"),
        Map.entry("vietati", "banned"), Map.entry("tempi", "timings"), Map.entry("abilitato", "enabled"),
        Map.entry("avviso-ms", "warn-ms"), Map.entry("csv-secondi", "csv-seconds"),
        Map.entry("elementi-per-tick", "items-per-tick")),
        // I valori tradotti
        Map.of("normale", "normal", "bronzo", "bronze", "volanti", "flying", "pacifici", "passive",
            "ostili", "hostile", "cuccioli", "babies"),
        List.of("bottino.limite.messaggio", "tregua.tabella", "tregua.barra-inizio", "tregua.barra-fine"));

    // ---------------------------------------------------------------------------------------------
    // levels:
    //
    /** Il livello più basso possibile. */
    final int livelloMinimo;
    /** Il livello più alto possibile. */
    final int livelloMassimo;
    /** I livelli in superficie, da un minimo a un massimo. */
    final int superficieMin;
    /**
     * Falls back to superficieMin when levels.surface has fewer than two entries, so an empty list
     * gives 1 to 1 and a list of [3] gives 3 to 3.
     */
    final int superficieMax;

    /** La soglia di superficie sulla scala di profondità, tra 0.01 e 1. */
    final double sogliaSuperficie;
    /** I punti della scala di profondità e il livello che corrisponde a ciascuno. */
    final double[] puntiProfondita;
    /**
     * Same length and index as puntiProfondita: the five values are caves-start, level-1, level-2,
     * level-3 and bottom, matched to points threshold, 1, 2, 3 and 4.
     */
    final int[] livelliProfondita;

    /** Zona libera e anello nel Nether e nell'End. */
    final double netherLibera;
    /**
     * The four Nether and End distances are taken as plain doubles, with no range check or error
     * reporting.
     */
    final double netherAnello;
    final double endLibera;
    final double endAnello;

    // ---------------------------------------------------------------------------------------------
    // challenges:
    //
    /** Nome della sfida → i suoi valori per voce. */
    final Map<String, Map<Statistiche.Voce, Double>> sfide = new HashMap<>();
    /** La sfida per i mob degli spawner. */
    final String sfidaSpawner;

    // ---------------------------------------------------------------------------------------------
    // overrides:
    //
    /** I ritocchi per tipo di mob. */
    final Map<EntityType, Map<Statistiche.Voce, Double>> ritocchi = new EnumMap<>(EntityType.class);

    // ---------------------------------------------------------------------------------------------
    // categories:
    //
    /** I mob della categoria bronzo. */
    final Regola bronzo;
    /** I mob della categoria vanilla. */
    final Regola vanilla;
    /** Quelli con la targhetta ridotta. */
    final Regola targhettaRidotta;
    /** Quelli con la targhetta solo da vicino. */
    final Regola soloVicino;

    // ---------------------------------------------------------------------------------------------
    // nameplates:
    //
    final boolean targhette;
    /**
     * Clamped to 1..120, so 0 becomes 1 and 500 becomes 120, with no error logged.
     */
    final int targhetteSguardo;
    /**
     * Read as-is, without clamping.
     */
    final double targhetteVicino;
    /**
     * Seconds times 20 ticks, rounded, at least 1: 2.5 s gives 50 ticks, and 0.01 s rounds to 0
     * and is raised to 1.
     */
    final long targhetteDurataTick;
    final double targhetteAltezza;
    /**
     * The four format strings are read as-is; a missing key gives whatever getString returns for
     * it.
     */
    final String formatoNormale;
    final String formatoRidotto;
    final String morteNormale;
    final String morteRidotta;
    /**
     * Read from nameplates.death-messages.
     */
    final boolean messaggiMorte;
    /** Le fasce di livello, {@code { min, max }}, nell'ordine del config. */
    final int[][] intervalliLivello;
    /**
     * Parallel to intervalliLivello: entry i is the color for range i; ranges whose key fails to
     * parse appear in neither array.
     */
    final String[] coloriLivello;
    /**
     * The color used when the level-colors section has an "other" key; "&f" when the section is
     * missing or has no such key.
     */
    final String coloreLivelloAltro;
    /**
     * Taken in list order from nameplates.health-colors.
     */
    final String[] coloriVita;
    final String coloreVitaAltro;

    // ---------------------------------------------------------------------------------------------
    // sun:
    //
    /** Il danno del sole, tra 0 e 1000. */
    final double sole;
    /**
     * Only names that EntityType recognises end up here; the others are logged and skipped.
     */
    final Set<EntityType> soleTipi = EnumSet.noneOf(EntityType.class);

    // ---------------------------------------------------------------------------------------------
    // truce:
    //
    final boolean tregua;
    /**
     * Clamped to 1..128 without an error message.
     */
    final int treguaRaggio;
    /** La memoria della tregua, in secondi. */
    final int treguaMemoria;
    /**
     * Read from truce.underground-death.
     */
    final boolean treguaSottoterra;
    /**
     * Durata in secondi, riduzione del danno, tetto di livello e vita per i livelli 1, 2 e 3 della tregua;
     * l'indice 0 non si usa.
     */
    final int[] treguaDurate = new int[4];
    /**
     * Filled only at indices 1..3 by the constructor loop; index 0 stays 0.
     */
    final double[] treguaDanni = new double[4];
    /**
     * Never below 0; a negative max-level becomes 0.
     */
    final int[] treguaTetto = new int[4];
    /**
     * Clamped to 0.01..1, with 1 when the value is not finite.
     */
    final double[] treguaVita = new double[4];
    /** I tipi vietati per ogni livello della tregua. */
    final List<Set<EntityType>> treguaVietati = new ArrayList<>();

    // ---------------------------------------------------------------------------------------------
    // Altro
    //
    final boolean tempi;
    /** I mondi esclusi, per {@link #mondoEscluso}. */
    final List<String> mondiEsclusi;
    /**
     * At least 1 ms, so a 0 or negative warn-ms becomes 1.
     */
    final double tempiAvvisoMs;
    /**
     * At least 0.
     */
    final int tempiCsvSecondi;
    /** Il budget per tick: millisecondi ed elementi. */
    final double budgetMs;
    /**
     * The items budget is read raw, with no clamping.
     */
    final int budgetElementi;
    /**
     * Built last in the constructor, after every other field of this object is set.
     */
    final Bottino.Tabelle bottino;
    /**
     * Starts with every slot empty; slots are filled only through ricorda.
     */
    final Categorie categorie = new Categorie();

    /**
     * Un mondo è escluso se il nome comincia con {@code bkrms_}, oppure se corrisponde a una voce di
     * {@code excluded-worlds}: il nome intero, o, se la voce finisce con {@code *} o {@code _}, il suo inizio.
     */
    static boolean mondoEscluso(List<String> esclusi, String mondo) {
        // The fixed "bkrms_" prefix is checked before the list, so such worlds are excluded even
        // when excluded-worlds is empty.
        if (mondo != null && mondo.startsWith("bkrms_")) return true;
        for (String nome : esclusi) {
            // Empty entries are skipped, so an empty string never matches every world through
            // startsWith("").
            if (nome.isEmpty()) continue;
            // "nether*" strips the star and matches "nether_2" by prefix; "arena_" keeps the
            // underscore and matches "arena_1"; "lobby" matches only "lobby" exactly.
            boolean trovato = nome.endsWith("*")
                ? mondo.startsWith(nome.substring(0, nome.length() - 1))
                : nome.endsWith("_") ? mondo.startsWith(nome) : mondo.equals(nome);
            if (trovato) return true;
        }
        return false;
    }

    /**
     * Fields are read in config order; errori gets one message per problem, so a single bad key
     * can add more than one entry.
     */
    Impostazioni(FileConfiguration c) {
        // The minimum is floored at 0 and the maximum at 1 before they are compared.
        livelloMinimo = Math.max(0, c.getInt("levels.min"));
        int max = Math.max(1, c.getInt("levels.max"));
        // With min 10 and max 5, the max becomes 10 and the change is logged; min 0 and max 0
        // gives max 1, with nothing logged.
        if (max < livelloMinimo) {
            errori.add(Lang.t(null, "log.bad-value", "path", "levels.max", "value", max, "used", livelloMinimo));
            max = livelloMinimo;
        }
        livelloMassimo = max;

        List<Integer> sup = c.getIntegerList("levels.surface");
        // Only the first two entries of levels.surface are used; any further entries are ignored.
        superficieMin = sup.size() >= 1 ? sup.get(0) : 1;
        superficieMax = sup.size() >= 2 ? sup.get(1) : superficieMin;

        String p = "levels.depth.";
        // A threshold of 0 becomes 0.01 and 3 becomes 1, each logged; an absent key reads as 0 and
        // is therefore raised to 0.01.
        sogliaSuperficie = limitato(c, p + "surface-threshold", 0.01, 1, 0.25);
        // The threshold is the first point of the scale, so with 0.25 the points are 0.25, 1, 2,
        // 3, 4.
        puntiProfondita = new double[]{ sogliaSuperficie, 1, 2, 3, 4 };
        livelliProfondita = new int[]{
            c.getInt(p + "caves-start"), c.getInt(p + "level-1"), c.getInt(p + "level-2"),
            c.getInt(p + "level-3"), c.getInt(p + "bottom") };

        netherLibera = c.getDouble("levels.nether.free-zone");
        netherAnello = c.getDouble("levels.nether.ring");
        endLibera = c.getDouble("levels.end.free-zone");
        endAnello = c.getDouble("levels.end.ring");

        ConfigurationSection sezioneSfide = c.getConfigurationSection("challenges");
        if (sezioneSfide != null) {
            // Only direct children are taken (getKeys(false)), so each challenge name maps to its
            // own stat table.
            for (String nome : sezioneSfide.getKeys(false)) {
                sfide.put(nome, voci(c, "challenges." + nome));
            }
        }
        sfidaSpawner = c.getString("spawner.challenge");
        // A missing spawner.challenge gives null, which is never a key here, so it is reported as
        // unknown too.
        if (!sfide.containsKey(sfidaSpawner)) {
            errori.add(Lang.t(null, "log.unknown-challenge", "path", "spawner.challenge", "name", sfidaSpawner));
        }

        ConfigurationSection sezioneRitocchi = c.getConfigurationSection("overrides");
        if (sezioneRitocchi != null) {
            for (String nome : sezioneRitocchi.getKeys(false)) {
                // Override keys that are not entity type names are logged by tipo and left out of
                // ritocchi.
                EntityType tipo = tipo("overrides", nome);
                if (tipo != null) ritocchi.put(tipo, voci(c, "overrides." + nome));
            }
        }

        bronzo = regola(c, "categories.bronze");
        vanilla = regola(c, "categories.vanilla");
        targhettaRidotta = regola(c, "categories.reduced-nameplate");
        soloVicino = regola(c, "categories.close-only");

        String np = "nameplates.";
        targhette = c.getBoolean(np + "enabled");
        // Look distance is clamped to 1..120 blocks without logging.
        targhetteSguardo = Math.max(1, Math.min(120, c.getInt(np + "look-distance")));
        targhetteVicino = c.getDouble(np + "close-distance");
        targhetteDurataTick = Math.max(1, Math.round(c.getDouble(np + "seconds") * 20));
        targhetteAltezza = c.getDouble(np + "height");
        formatoNormale = c.getString(np + "format");
        formatoRidotto = c.getString(np + "reduced-format");
        morteNormale = c.getString(np + "death");
        morteRidotta = c.getString(np + "reduced-death");
        messaggiMorte = c.getBoolean(np + "death-messages");

        // Le chiavi sono fasce "min-max" o un numero solo; "other" è il colore di riserva.
        List<int[]> fasce = new ArrayList<>();
        List<String> fasceColori = new ArrayList<>();
        ConfigurationSection sezioneColori = c.getConfigurationSection(np + "level-colors");
        String altroColore = "&f";
        if (sezioneColori != null) {
            for (String chiave : sezioneColori.getKeys(false)) {
                // "other" sets the fallback color and is not parsed as a range.
                if (chiave.equals("other")) {
                    altroColore = sezioneColori.getString(chiave);
                    continue;
                }
                // "10-20" splits into {10, 20}; "5" has a single part, so both ends are 5; "-3"
                // splits into "" and "3" and is rejected because "" does not parse.
                String[] parti = chiave.split("-");
                try {
                    // The color is added only after both ends parse, which keeps fasce and
                    // fasceColori at the same length and index.
                    fasce.add(new int[]{ Integer.parseInt(parti[0].trim()), Integer.parseInt(parti[parti.length - 1].trim()) });
                    fasceColori.add(sezioneColori.getString(chiave));
                } catch (NumberFormatException e) {
                    errori.add(Lang.t(null, "log.bad-range", "path", np + "level-colors", "name", chiave));
                }
            }
        }
        intervalliLivello = fasce.toArray(new int[0][]);
        coloriLivello = fasceColori.toArray(new String[0]);
        coloreLivelloAltro = altroColore;
        coloriVita = c.getStringList(np + "health-colors").toArray(new String[0]);
        coloreVitaAltro = c.getString(np + "health-color-other");

        // Sun damage is clamped to 0..1000, and a non-finite value becomes 0.
        sole = limitato(c, "sun.damage", 0, 1000, 0);
        for (String nome : c.getStringList("sun.types")) {
            EntityType tipo = tipo("sun.types", nome);
            if (tipo != null) soleTipi.add(tipo);
        }

        String tp = "truce.";
        tregua = c.getBoolean(tp + "enabled");
        treguaRaggio = Math.max(1, Math.min(128, c.getInt(tp + "radius")));
        // Minutes are stored as seconds, at least 60: 5 minutes gives 300, and 0 is raised to 1
        // minute first.
        treguaMemoria = Math.max(1, c.getInt(tp + "memory-minutes")) * 60;
        treguaSottoterra = c.getBoolean(tp + "underground-death");
        // The placeholder at index 0 lets treguaVietati.get(livello) use the same 1..3 index as
        // the arrays.
        treguaVietati.add(Set.of()); // l'indice 0 non si usa
        for (int livello = 1; livello <= 3; livello++) {
            String pl = tp + "levels." + livello + ".";
            // Minutes to whole seconds, at least 1: 1.5 minutes gives 90 seconds.
            treguaDurate[livello] = Math.max(1, (int) Math.round(c.getDouble(pl + "minutes") * 60));
            treguaDanni[livello] = limitato(c, pl + "damage-reduction", 0, 1, 0);
            treguaTetto[livello] = Math.max(0, c.getInt(pl + "max-level"));
            treguaVita[livello] = limitato(c, pl + "health", 0.01, 1, 1);
            Set<EntityType> vietati = EnumSet.noneOf(EntityType.class);
            for (String nome : c.getStringList(pl + "banned")) {
                EntityType tipo = tipo(pl + "banned", nome);
                if (tipo != null) vietati.add(tipo);
            }
            treguaVietati.add(vietati);
        }

        // A copy is taken so later changes to the config's list do not alter mondiEsclusi.
        mondiEsclusi = List.copyOf(c.getStringList("excluded-worlds"));
        tempi = c.getBoolean("timings.enabled");
        tempiAvvisoMs = Math.max(1, c.getDouble("timings.warn-ms"));
        tempiCsvSecondi = Math.max(0, c.getInt("timings.csv-seconds"));
        budgetMs = c.getDouble("budget.ms-per-tick");
        budgetElementi = c.getInt("budget.items-per-tick");

        // Receives this after all other fields are assigned; categorie was already created by its
        // field initializer.
        bottino = new Bottino.Tabelle(c, this);
    }

    /**
     * Builds one stat table; a missing section gives an empty map rather than null.
     */
    private Map<Statistiche.Voce, Double> voci(FileConfiguration c, String percorso) {
        Map<Statistiche.Voce, Double> mappa = new EnumMap<>(Statistiche.Voce.class);
        ConfigurationSection sezione = c.getConfigurationSection(percorso);
        if (sezione == null) return mappa;
        for (String chiave : sezione.getKeys(false)) {
            Statistiche.Voce voce = null;
            // Matches the key exactly against each Voce's chiave, scanning all values; if two
            // shared a key, the last one would win.
            for (Statistiche.Voce v : Statistiche.Voce.values()) if (v.chiave.equals(chiave)) voce = v;
            if (voce == null) {
                errori.add(Lang.t(null, "log.unknown-entry", "path", percorso, "name", chiave));
                continue;
            }
            // Non-numeric values come back from getDouble as its fallback, so only NaN and
            // infinities are rejected here.
            double valore = sezione.getDouble(chiave);
            if (!Double.isFinite(valore)) {
                // Non-finite entries are logged with 0 as the reported value but are left out of
                // the map, not stored as 0.
                errori.add(Lang.t(null, "log.bad-value", "path", percorso + "." + chiave, "value", valore, "used", 0));
                continue;
            }
            mappa.put(voce, valore);
        }
        return mappa;
    }

    /**
     * Legge un numero e lo riporta tra minimo e massimo; ogni problema finisce in {@link #errori}, e un valore
     * non finito diventa il difetto.
     */
    private double limitato(FileConfiguration c, String percorso, double minimo, double massimo, double difetto) {
        // Reads the value first, so a non-number still gets the double that getDouble returns for
        // it.
        double valore = c.getDouble(percorso);
        // A key that is set but not a Number (for example the text "abc") is logged with the value
        // actually used, then still goes through the finite and range checks below.
        if (c.isSet(percorso) && !(c.get(percorso) instanceof Number)) {
            errori.add(Lang.t(null, "log.bad-value", "path", percorso, "value", c.get(percorso), "used", valore));
        }
        // NaN or infinity returns the default directly and skips clamping.
        if (!Double.isFinite(valore)) {
            errori.add(Lang.t(null, "log.bad-value", "path", percorso, "value", valore, "used", difetto));
            return difetto;
        }
        // With range 0..1, a value of 1.5 becomes 1 and -0.2 becomes 0, and each change is logged.
        double corretto = Math.max(minimo, Math.min(massimo, valore));
        if (corretto != valore) {
            errori.add(Lang.t(null, "log.bad-value", "path", percorso, "value", valore, "used", corretto));
        }
        return corretto;
    }

    /**
     * Trims and upper-cases with Locale.ROOT, so " zombie " finds ZOMBIE whatever the server
     * locale is.
     */
    EntityType tipo(String percorso, String nome) {
        try {
            return EntityType.valueOf(nome.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // Unknown names are logged and give null; every caller skips the null.
            errori.add(Lang.t(null, "log.unknown-mob", "path", percorso, "name", nome));
            return null;
        }
    }

    private Regola regola(FileConfiguration c, String percorso) {
        Set<String> gruppi = new HashSet<>();
        for (String nome : c.getStringList(percorso + ".groups")) {
            // Group names are trimmed and lower-cased before being checked against GRUPPI; the log
            // keeps the original spelling.
            String gruppo = nome.trim().toLowerCase(Locale.ROOT);
            if (!Regola.GRUPPI.contains(gruppo)) {
                errori.add(Lang.t(null, "log.unknown-group", "path", percorso + ".groups", "name", nome, "valid", Regola.GRUPPI));
                continue;
            }
            gruppi.add(gruppo);
        }
        // Types and exceptions are parsed separately, so the same type may appear in both; vale
        // checks the exceptions first.
        Set<EntityType> tipi = EnumSet.noneOf(EntityType.class);
        Set<EntityType> tranne = EnumSet.noneOf(EntityType.class);
        for (String nome : c.getStringList(percorso + ".types")) {
            EntityType tipo = tipo(percorso + ".types", nome);
            if (tipo != null) tipi.add(tipo);
        }
        for (String nome : c.getStringList(percorso + ".except")) {
            EntityType tipo = tipo(percorso + ".except", nome);
            if (tipo != null) tranne.add(tipo);
        }
        return new Regola(gruppi, tipi, tranne);
    }

    /**
     * Una lista di mob da toccare: i nomi dei gruppi interi, i tipi singoli, e {@code except} come eccezioni.
     *
     * <p>I tipi singoli non valgono per i cuccioli.
     */
    record Regola(Set<String> gruppi, Set<EntityType> tipi, Set<EntityType> tranne) {

        /**
         * The only accepted group names; regola logs and drops any other name.
         */
        static final Set<String> GRUPPI = Set.of("flying", "passive", "hostile", "babies");

        /** I tipi che contano come volanti. */
        static final Set<EntityType> VOLANTI = EnumSet.of(
            EntityType.ALLAY, EntityType.BAT, EntityType.BREEZE, EntityType.BEE, EntityType.BLAZE,
            EntityType.ENDER_DRAGON, EntityType.VEX, EntityType.WITHER, EntityType.PARROT,
            EntityType.PHANTOM, EntityType.GHAST, EntityType.HAPPY_GHAST);

        /**
         * A mob counts as a baby only if it is Ageable and not adult; any other mob is treated as
         * grown.
         */
        boolean vale(Mob mob) { return vale(mob, mob instanceof Ageable a && !a.isAdult()); }

        /** Come sopra, ma con il cucciolo deciso da chi chiama. */
        boolean vale(Mob mob, boolean cucciolo) {
            // The order matters: except beats everything, groups come next, and single types come
            // last and apply only to adults.
            EntityType tipo = mob.getType();
            if (tranne.contains(tipo)) return false;
            // With the babies group, every baby matches, whatever its type.
            if (cucciolo && gruppi.contains("babies")) return true;
            if (gruppi.contains("flying") && VOLANTI.contains(tipo)) return true;
            if (gruppi.contains("passive") && pacifico(mob)) return true;
            if (gruppi.contains("hostile") && ostile(mob)) return true;
            // A baby zombie with types [ZOMBIE] and no groups does not match; an adult zombie
            // does.
            return !cucciolo && tipi.contains(tipo);
        }

        /**
         * Animals count as passive except hoglins, and golems, villagers, water mobs, bats and
         * allays are added to them.
         */
        static boolean pacifico(Mob mob) {
            EntityType tipo = mob.getType();
            return (mob instanceof Animals && !(mob instanceof Hoglin))
                || mob instanceof WaterMob
                || tipo == EntityType.IRON_GOLEM || tipo == EntityType.SNOW_GOLEM
                || mob instanceof AbstractVillager
                || mob instanceof Bat
                || tipo == EntityType.ALLAY;
        }

        /**
         * Monster or Enemy covers most hostiles; the types listed by name are also treated as
         * hostile here.
         */
        static boolean ostile(Mob mob) {
            EntityType tipo = mob.getType();
            return mob instanceof Monster
                || mob instanceof Enemy
                || tipo == EntityType.ENDER_DRAGON || tipo == EntityType.GHAST
                || tipo == EntityType.MAGMA_CUBE || tipo == EntityType.PHANTOM
                || tipo == EntityType.SHULKER || tipo == EntityType.SLIME;
        }
    }

    /** Le categorie già calcolate, in un array indicizzato per tipo e due flag. */
    static final class Categorie {
        /**
         * Four slots per entity type, one for each baby/dead pair, so every combination has its
         * own slot.
         */
        private final Statistiche.Categoria[] voci = new Statistiche.Categoria[EntityType.values().length * 4];

        static int indice(EntityType tipo, boolean cucciolo, boolean morto) {
            // Ordinal 7, baby, not dead gives 7*4 + 2 + 0 = 30; the dead flag adds 1 and the baby
            // flag adds 2.
            return tipo.ordinal() * 4 + (cucciolo ? 2 : 0) + (morto ? 1 : 0);
        }

        /**
         * Returns null for a slot that ricorda has not filled yet.
         */
        Statistiche.Categoria cerca(int indice) { return voci[indice]; }

        /**
         * Overwrites any value already stored at that index.
         */
        void ricorda(int indice, Statistiche.Categoria categoria) { voci[indice] = categoria; }

        /**
         * Counts the filled slots by scanning the whole array each time it is called.
         */
        int quante() {
            int conteggio = 0;
            for (Statistiche.Categoria categoria : voci) if (categoria != null) conteggio++;
            return conteggio;
        }
    }
}
