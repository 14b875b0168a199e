package it.f66.weyland;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RegoleTest {
    static final double[] SOGLIE = { 0.25, 1, 2, 3, 4 };
    static final int[] LIVELLI = { 5, 10, 20, 35, 50 };

    @Test
    void livelloDiProfondita() {
        // In superficie a caso tra i due estremi, dati anche al contrario.
        assertEquals(1, Regole.livelloProfondita(0.1, 0.25, 1, 5, SOGLIE, LIVELLI, 0));
        assertEquals(5, Regole.livelloProfondita(0.1, 0.25, 5, 1, SOGLIE, LIVELLI, 0.999));
        assertEquals(5, Regole.livelloProfondita(0.25, 0.25, 1, 5, SOGLIE, LIVELLI, 0));
        assertEquals(7, Regole.livelloProfondita(0.625, 0.25, 1, 5, SOGLIE, LIVELLI, 0));
        assertEquals(42, Regole.livelloProfondita(3.53125, 0.25, 1, 5, SOGLIE, LIVELLI, 0));
        assertEquals(50, Regole.livelloProfondita(9, 0.25, 1, 5, SOGLIE, LIVELLI, 0));
    }

    @Test
    void livelloDiDistanza() {
        assertEquals(1, Regole.livelloDistanza(150, 200, 100, 1, 50));
        assertEquals(8, Regole.livelloDistanza(1000, 200, 100, 1, 50));
        assertEquals(50, Regole.livelloDistanza(100_000, 200, 100, 1, 50));
        // Un anello nullo vale 1; un minimo sopra il massimo vince.
        assertEquals(50, Regole.livelloDistanza(260, 200, 0, 1, 50));
        assertEquals(5, Regole.livelloDistanza(1000, 200, 100, 5, 3));
    }

    @Test
    void aggiuntaDropEdEsperienza() {
        assertEquals(0, Regole.aggiunta(20, 2, 0, 25, 0));
        assertEquals(0, Regole.aggiunta(20, 0, 0, 25, 50));
        assertEquals(20, Regole.aggiunta(20, 2, 0, 25, 50), 1e-6);
        // Con una base fissa il valore del mob non conta: 30 * 0.5 a meta' livelli.
        assertEquals(7.5, Regole.aggiunta(999, 0.5f, 30, 25, 50), 1e-6);
        assertEquals(5, Regole.dropMoltiplicato(3, 0.5, 64));
        assertEquals(16, Regole.dropMoltiplicato(10, 1.0, 16));
        assertEquals(18, Regole.esperienza(5, 2.52));
        assertEquals(0, Regole.esperienza(0, 3));
    }
}
