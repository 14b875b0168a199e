/*
 * Exercises Budget, a keyed work queue drained in rounds: each giro runs jobs in arrival order,
 * capped by a job count and by a time limit read from an injected clock, and failures are logged
 * instead of thrown.
 */
package it.f66.weyland;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class BudgetTest {
    List<String> log = new ArrayList<>();
    List<String> fatti = new ArrayList<>();
    /** L'orologio avanza di 0,4 ms a ogni lettura. */
    long adesso;

    Budget budget(double ms, int elementi) {
        Logger registro = Banco.registro(log);
        // The last argument is the clock in nanoseconds: each read adds 400 000, that is 0.4 ms.
        return new Budget(registro, ms, elementi, new Tempi(registro, "/wy timings", () -> 0, () -> 0), "budget",
            () -> adesso += 400_000);
    }

    Runnable lavoro(String nome) { return () -> fatti.add(nome); }

    @Test
    void inOrdineDiArrivoEntroIlNumeroPerTick() {
        Budget b = budget(1000, 2);
        b.accoda("a", lavoro("a"));
        b.accoda("b", () -> { throw new IllegalStateException("rotto"); });
        b.accoda("c", () -> b.accoda("d", lavoro("d")));
        b.accoda("e", lavoro("e"));
        // La chiave gia' in coda tiene il posto, col lavoro nuovo.
        b.accoda("a", lavoro("a2"));
        // The first round takes two jobs: "a", now running a2, and "b", whose exception becomes
        // one WARNING line without stopping the round.
        b.giro();
        assertEquals(List.of("a2"), fatti);
        assertEquals(1, log.size());
        assertTrue(log.get(0).startsWith("WARNING budget:"), log.toString());
        b.giro();
        assertEquals(List.of("a2", "e"), fatti);
        // "d", accodato durante un giro, aspetta il prossimo.
        assertEquals(1, b.inAttesa());
        b.giro();
        assertEquals(List.of("a2", "e", "d"), fatti);
        // Five jobs are counted, the failing one included.
        assertEquals(5, b.smaltiti());
    }

    @Test
    void ilTempoFermaIlGiroMaAlmenoUnLavoroPassa() {
        Budget b = budget(1, 20);
        for (String nome : List.of("a", "b", "c", "d", "e")) b.accoda(nome, lavoro(nome));
        // Parte a 0,4 ms: dopo "c" l'orologio segna 1,6, oltre 1,4.
        b.giro();
        assertEquals(List.of("a", "b", "c"), fatti);
        // 0.1 ms is less than a single clock read, yet one job still runs.
        b.imposta(0.1, 20);
        b.giro();
        assertEquals(List.of("a", "b", "c", "d"), fatti);
    }
}
