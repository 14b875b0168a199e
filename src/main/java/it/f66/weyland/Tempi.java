package it.f66.weyland;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Statistiche di durata: quanto ci mette ogni voce, per tick e in totale, con un
 * CSV periodico facoltativo.
 */
final class Tempi {

    private final Logger log;
    private final String comando;
    private final LongSupplier tickAttuale;
    private final LongSupplier orologioMs;

    private boolean acceso;

    /** Una voce: quante volte è successa e quanto ci ha messo nel complesso. */
    static final class Voce {
        /** I totali, fino al prossimo {@link Tempi#azzera()}. */
        long chiamate, totale, peggiore;
        /** Per il CSV: si azzerano a ogni riga scritta. */
        long cChiamate, cTotale, cPeggiore;
        /** Quando si è avvisato l'ultima volta, in millisecondi: al più un avviso al minuto. */
        long ultimoAvviso = Long.MIN_VALUE / 2;
    }

    /** Oltre questa durata una singola misura si avvisa nel log. */
    private long sogliaNanos = 20_000_000L;

    /** Il compito che scrive il CSV periodicamente. */
    private BukkitTask compitoCsv;

    /** Per ogni cosa: quante volte e per quanto. */
    final Map<String, Voce> voci = new LinkedHashMap<>();

    /** Il tick che si sta misurando. {@link Long#MIN_VALUE} se non ancora partito. */
    private long tick = Long.MIN_VALUE;
    /** Quanto si è dentro misure annidate. */
    private int profondita;
    /** Quanto si è speso in questo tick. */
    private long sommaTick;

    /** Tick con qualcosa da misurare, totale e peggiore. */
    long tickContati, somma, tickPeggiore;
    /** Tick sopra 1, 5 e 20 ms. */
    long sopra1, sopra5, sopra20;

    /** Gli stessi contatori, per il CSV: si azzerano a ogni riga scritta. */
    private long cTickContati, cSomma, cTickPeggiore;
    private long cSopra1, cSopra5, cSopra20;

    Tempi(Logger log, String comando,
                 LongSupplier tickAttuale, LongSupplier orologioMs) {
        this.log = log;
        this.comando = comando;
        this.tickAttuale = tickAttuale;
        this.orologioMs = orologioMs;
    }

    /** Tempi per un plugin: il tick da Paper, i millisecondi dall'orologio di sistema. */
    static Tempi di(Plugin plugin, String comando) {
        return new Tempi(plugin.getLogger(), comando, () -> Bukkit.getCurrentTick(), System::currentTimeMillis);
    }

    void imposta(boolean acceso, double sogliaMs) {
        this.acceso = acceso;
        // Threshold at least 1 ms; 2.5 ms becomes 2 500 000 ns.
        this.sogliaNanos = (long) (Math.max(1, sogliaMs) * 1_000_000);
    }

    boolean acceso() {
        return acceso;
    }

    long sogliaMs() {
        return sogliaNanos / 1_000_000L;
    }

    /** A quale profondità si è dentro una misura: zero se non se ne sta misurando nessuna. */
    int profondita() {
        return profondita;
    }

    /** Apre una misura. Quel che torna va a {@link #fine}: zero se le misure sono spente. */
    long inizio() {
        // Zero marks a measurement that was never opened, so fine ignores it.
        if (!acceso) return 0;
        allineaTick(tickAttuale.getAsLong());
        profondita++;
        return System.nanoTime();
    }

    /** Chiude la misura aperta da {@link #inizio}, e la registra. */
    void fine(String voce, long inizio) {
        if (inizio == 0) return;
        long dt = System.nanoTime() - inizio;
        // Depth never goes below zero, even if a tick change reset it between inizio and fine.
        if (profondita > 0) profondita--;
        // Only the outermost measurement adds to the tick total, so nested time is not counted
        // twice.
        registra(voce, dt, profondita == 0);
    }

    /** Mette un compito dentro una misura. */
    Runnable misura(String voce, Runnable compito) {
        return () -> {
            long t = inizio();
            try {
                compito.run();
            } finally {
                fine(voce, t);
            }
        };
    }

    /** Il tick corrente: se è cambiato, si chiude il precedente. */
    void allineaTick(long adesso) {
        if (adesso == tick) return;
        // The previous tick is closed before the new one starts; depth restarts at zero.
        chiudiTick();
        tick = adesso;
        profondita = 0;
    }

    /**
     * Registra una misura nella sua voce, e nel tick se non era annidata in un'altra.
     * Oltre la soglia avvisa nel log, al più una volta al minuto per voce.
     */
    void registra(String voce, long dt, boolean esterna) {
        // Voices always record every call, nested or not.
        if (esterna) {
            sommaTick += dt;
            somma += dt;
            cSomma += dt;
        }
        Voce v = voci.computeIfAbsent(voce, k -> new Voce());
        v.chiamate++;
        v.totale += dt;
        if (dt > v.peggiore) v.peggiore = dt;
        v.cChiamate++;
        v.cTotale += dt;
        if (dt > v.cPeggiore) v.cPeggiore = dt;
        if (dt >= sogliaNanos) {
            long adesso = orologioMs.getAsLong();
            if (adesso - v.ultimoAvviso >= 60_000L) {
                v.ultimoAvviso = adesso;
                log.warning(String.format(Lang.locale(),
                        Lang.di("%s: %.1f ms in un colpo solo (%s)", "%s: %.1f ms in a single go (%s)"), voce,
                        dt / 1e6, comando));
            }
        }
    }

    /** Chiude il tick misurato: lo conta, se ha speso qualcosa. */
    private void chiudiTick() {
        long speso = sommaTick;
        sommaTick = 0;
        // The initial sentinel tick and ticks with nothing measured are not counted.
        if (tick == Long.MIN_VALUE || speso == 0) return;
        tickContati++;
        cTickContati++;
        if (speso > tickPeggiore) tickPeggiore = speso;
        if (speso > cTickPeggiore) cTickPeggiore = speso;
        // The thresholds are cumulative: a 6 ms tick counts both over 1 and over 5.
        if (speso >= 1_000_000L) {
            sopra1++;
            cSopra1++;
        }
        if (speso >= 5_000_000L) {
            sopra5++;
            cSopra5++;
        }
        if (speso >= 20_000_000L) {
            sopra20++;
            cSopra20++;
        }
    }

    /** L'intestazione del CSV, scritta quando il file nasce. */
    static final String INTESTAZIONE_CSV =
            "ms_epoch;voce;chiamate;totale_ms;peggiore_ms\n";

    /** Una sola volta, se la scrittura fallisce. */
    private static boolean avvisatoCsv;

    /**
     * Le righe del CSV per il giro appena finito: una per voce chiamata, più quella
     * dei tick. Poi i contatori del giro si azzerano.
     */
    String righeCsv(long adesso) {
        var b = new StringBuilder();
        for (var t : voci.entrySet()) {
            Voce v = t.getValue();
            // Voices with no calls in this interval are skipped and produce no row.
            if (v.cChiamate == 0) continue;
            b.append(adesso).append(';').append(t.getKey())
                    .append(';').append(v.cChiamate)
                    .append(';').append(ms(v.cTotale)).append(';').append(ms(v.cPeggiore))
                    .append('\n');
            v.cChiamate = v.cTotale = v.cPeggiore = 0;
        }
        // The tick row has three more columns than the header: counts over 1, 5 and 20 ms.
        b.append(adesso).append(";_tick;").append(cTickContati).append(';').append(ms(cSomma)).append(';')
                .append(ms(cTickPeggiore)).append(';').append(cSopra1).append(';').append(cSopra5).append(';')
                .append(cSopra20).append('\n');
        cTickContati = cSomma = cTickPeggiore = 0;
        cSopra1 = cSopra5 = cSopra20 = 0;
        return b.toString();
    }

    /**
     * Avvia la scrittura periodica di {@code tempi.csv}, ogni {@code secondi}; zero o
     * meno la ferma. Le righe si preparano nel filo del server, la scrittura fuori.
     */
    void csv(Plugin plugin, int secondi) {
        if (compitoCsv != null) {
            compitoCsv.cancel();
            compitoCsv = null;
        }
        if (secondi <= 0) return;
        Path file = plugin.getDataFolder().toPath().resolve("tempi.csv");
        // Seconds become server ticks at twenty per second; 30 seconds give 600.
        long periodo = secondi * 20L;
        compitoCsv = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // With measurements off nothing is written and the interval counters keep
            // accumulating.
            if (!acceso) return;
            // Rows are built and counters reset on the server thread; only the file write goes
            // async.
            String righe = righeCsv(System.currentTimeMillis());
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> scrivi(log, file, righe));
        }, periodo, periodo);
    }

    /** Aggiunge le righe in fondo al file, con l'intestazione se il file non c'era. */
    private static synchronized void scrivi(Logger logger, Path file, String righe) {
        try {
            Files.createDirectories(file.getParent());
            // The header is added only when the file does not exist yet.
            Files.writeString(file, (Files.exists(file) ? "" : INTESTAZIONE_CSV) + righe,
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Failures are logged only once for the whole run.
            if (!avvisatoCsv) {
                avvisatoCsv = true;
                logger.warning(Lang.di("tempi.csv non scritto: ", "tempi.csv not written: ") + e);
            }
        }
    }

    /** Nanosecondi in millisecondi, con tre decimali. */
    private static String ms(long nanos) {
        // Root locale keeps the dot as decimal separator so the semicolon CSV stays parseable.
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0);
    }

    String riassunto() {
        return String.format(Lang.locale(),
                Lang.di("Tick con misure: %d, media %.2f ms, peggiore %.1f ms, sopra 1/5/20 ms: %d/%d/%d",
                        "Measured ticks: %d, average %.2f ms, worst %.1f ms, over 1/5/20 ms: %d/%d/%d"),
                tickContati, tickContati == 0 ? 0 : somma / 1e6 / tickContati,
                tickPeggiore / 1e6, sopra1, sopra5, sopra20);
    }

    List<String> resoconto() {
        var r = new ArrayList<String>();
        r.add(riassunto());
        var elenco = new ArrayList<>(voci.entrySet());
        // Voices are listed by total time, largest first.
        elenco.sort((a, b) -> Long.compare(b.getValue().totale, a.getValue().totale));
        for (var t : elenco) {
            Voce v = t.getValue();
            r.add(String.format(Lang.locale(),
                    Lang.di("%s: %d volte, media %.3f ms, peggiore %.1f ms, totale %.0f ms",
                            "%s: %d times, average %.3f ms, worst %.1f ms, total %.0f ms"), t.getKey(), v.chiamate,
                    v.totale / 1e6 / Math.max(1, v.chiamate), v.peggiore / 1e6, v.totale / 1e6));
        }
        return r;
    }

    /** Azzera tutte le statistiche. */
    void azzera() {
        voci.clear();
        tickContati = somma = tickPeggiore = 0;
        sopra1 = sopra5 = sopra20 = 0;
        cTickContati = cSomma = cTickPeggiore = 0;
        cSopra1 = cSopra5 = cSopra20 = 0;
        sommaTick = 0;
        // "tick" resta: misura ancora il prossimo giro, non va azzerato.
    }

}
