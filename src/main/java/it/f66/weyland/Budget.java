package it.f66.weyland;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Esegue a ogni tick i lavori accodati, in ordine di arrivo, entro un tempo e
 * un numero massimo di lavori per tick. Una chiave già in coda non si accoda
 * di nuovo: se ne sostituisce solo il lavoro.
 */
final class Budget {
    private final Logger log;
    private final Tempi tempi;
    private final String voce;
    /** L'orologio in nanosecondi. */
    private final LongSupplier nanoOrologio;
    private long nanosPerTick;
    private int elementiPerTick;

    /** I lavori per chiave; l'ordine di esecuzione sta in {@link #ordine}. */
    private final Map<String, Runnable> lavori = new HashMap<>();
    final ArrayDeque<String> ordine = new ArrayDeque<>();
    private long smaltiti;

    /** L'avviso di errore non si ripete più di una volta al minuto. */
    private long ultimoAvviso = -(1L << 62);
    /** Idem per l'avviso di lavoro lento. */
    private long ultimoAvvisoLento = -(1L << 62);

    private BukkitTask compito;

    Budget(Plugin plugin, double millisecondi, int elementi, Tempi tempi, String voce) {
        this(plugin.getLogger(), millisecondi, elementi, tempi, voce, System::nanoTime);
        // Starts on the next tick and runs every tick on the main thread.
        this.compito = Bukkit.getScheduler().runTaskTimer(plugin, this::giro, 1L, 1L);
    }

    /** Senza compito pianificato: {@link #giro} va chiamato da fuori. */
    Budget(Logger log, double millisecondi, int elementi, Tempi tempi, String voce, LongSupplier nanoOrologio) {
        this.log = log;
        this.tempi = tempi;
        this.voce = voce;
        this.nanoOrologio = nanoOrologio;
        imposta(millisecondi, elementi);
    }

    /** Il tempo per tick in millisecondi (almeno 0,1) e il numero massimo di lavori per tick (almeno 1). */
    void imposta(double millisecondi, int elementi) {
        this.nanosPerTick = (long) (Math.max(0.1, millisecondi) * 1_000_000);
        this.elementiPerTick = Math.max(1, elementi);
    }

    /** Accoda un lavoro; se la chiave è già in coda, ne sostituisce il lavoro e ne tiene il posto. */
    void accoda(String chiave, Runnable lavoro) {
        // A replaced key keeps its place in the queue and is not added again.
        if (lavori.put(chiave, lavoro) == null)
            ordine.add(chiave);
    }


    int inAttesa() {
        return lavori.size();
    }

    /** Quanti lavori sono stati eseguiti finora. */
    long smaltiti() {
        return smaltiti;
    }

    /**
     * Esegue in ordine i lavori accodati finché non si esauriscono il tempo o il
     * numero di lavori del tick.
     */
    void giro() {
        if (ordine.isEmpty())
            return;
        long t = tempi.inizio();
        try {
            long adesso = nanoOrologio.getAsLong();
            long stop = adesso + nanosPerTick;
            // Only the keys present at the start are handled, so jobs queued during this tick wait
            // for the next one.
            int rimasti = ordine.size();
            int fatti = 0;
            // Almeno un lavoro a tick, anche se da solo supera il tempo a disposizione.
            while (fatti < elementiPerTick && rimasti > 0) {
                rimasti--;
                String chiave = ordine.poll();
                if (chiave == null)
                    break;
                Runnable c = lavori.remove(chiave);
                // A key with no job left is skipped without counting toward the limit.
                if (c == null)
                    continue;
                fatti++;
                esegui(chiave, c);
                // Il tempo di ogni lavoro si misura da solo.
                long fatto = nanoOrologio.getAsLong();
                segnalaLento(chiave, fatto - adesso);
                adesso = fatto;
                // This comparison, rather than adesso >= stop, stays correct when the nanosecond
                // clock wraps.
                if (adesso - stop >= 0)
                    break;
            }
            smaltiti += fatti;
        } finally {
            tempi.fine(voce, t);
        }
    }

    /** Esegue subito tutti i lavori in coda, senza badare al budget. */
    void svuota() {
        // Works from a copy with the queue cleared, so jobs queued while it runs stay queued for
        // the next giro.
        ArrayDeque<String> fatti = new ArrayDeque<>(ordine);
        ordine.clear();
        for (String chiave : fatti) {
            Runnable c = lavori.remove(chiave);
            if (c == null)
                continue;
            smaltiti++;
            esegui(chiave, c);
        }
    }

    void ferma() {
        if (compito != null) {
            compito.cancel();
            compito = null;
        }
    }

    /** Avvisa, al più una volta al minuto, se un lavoro da solo ha superato la soglia dei tempi. */
    private void segnalaLento(String chiave, long nanosDaSolo) {
        if (!tempi.acceso())
            return;
        long lento = tempi.sogliaMs();
        if (lento <= 0 || nanosDaSolo < lento * 1_000_000)
            return;
        long adesso = System.currentTimeMillis();
        if (adesso - ultimoAvvisoLento < 60_000)
            return;
        ultimoAvvisoLento = adesso;
        log.warning(voce + Lang.di(": il lavoro '" + chiave + "' ha preso " + nanosDaSolo / 1_000_000
                + " ms da solo (soglia " + lento + ")",
                ": the job '" + chiave + "' took " + nanosDaSolo / 1_000_000 + " ms by itself (threshold " + lento + ")"));
    }

    /**
     * Esegue un lavoro; un errore non ferma la coda e si scrive nel log al più
     * una volta al minuto.
     */
    private void esegui(String chiave, Runnable lavoro) {
        try {
            lavoro.run();
        } catch (Throwable errore) {
            long adesso = System.currentTimeMillis();
            if (adesso - ultimoAvviso < 60_000)
                return;
            ultimoAvviso = adesso;
            log.log(Level.WARNING, voce + Lang.di(": il lavoro '" + chiave + "' e' saltato", ": the job '" + chiave + "' failed"),
                    errore);
        }
    }

}
