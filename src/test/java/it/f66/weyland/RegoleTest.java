/*
 * Drives the pure rules in Regole directly, with no server: levels from depth and distance, extra
 * drops and experience, and the truce state. The truce tests cover saving the state, deaths, each
 * second and a set level. The helpers tested are the level cap, version compare, clock text and
 * nameplate colours; each case pins an edge value.
 */
package it.f66.weyland;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class RegoleTest {
    /**
     * Thresholds and levels pair up by index. A depth between two thresholds gets a level in
     * proportion between the two levels.
     */
    static final double[] SOGLIE = { 0.25, 1, 2, 3, 4 };
    static final int[] LIVELLI = { 5, 10, 20, 35, 50 };

    @Test
    void livelloDiProfondita() {
        // In superficie a caso tra i due estremi, dati anche al contrario.
        assertEquals(1, Regole.livelloProfondita(0.1, 0.25, 1, 5, SOGLIE, LIVELLI, 0));
        assertEquals(5, Regole.livelloProfondita(0.1, 0.25, 5, 1, SOGLIE, LIVELLI, 0.999));
        // Exactly 0.25 is no longer surface, so it gives LIVELLI[0] and not a random level.
        assertEquals(5, Regole.livelloProfondita(0.25, 0.25, 1, 5, SOGLIE, LIVELLI, 0));
        // 0.625 is halfway from 0.25 to 1, so 5 + 0.5 * 5 = 7.5, cut down to 7.
        assertEquals(7, Regole.livelloProfondita(0.625, 0.25, 1, 5, SOGLIE, LIVELLI, 0));
        // 3.53125 is 0.53125 of the way from 3 to 4, so 35 + 0.53125 * 15 = 42.97, cut down to 42.
        assertEquals(42, Regole.livelloProfondita(3.53125, 0.25, 1, 5, SOGLIE, LIVELLI, 0));
        assertEquals(50, Regole.livelloProfondita(9, 0.25, 1, 5, SOGLIE, LIVELLI, 0));
    }

    @Test
    void livelloDiDistanza() {
        // The cases fit (distance - 200) / ring, kept within min and max. 1000 gives 800 / 100 =
        // 8, while 150 falls below zero and is raised to 1.
        assertEquals(1, Regole.livelloDistanza(150, 200, 100, 1, 50));
        assertEquals(8, Regole.livelloDistanza(1000, 200, 100, 1, 50));
        assertEquals(50, Regole.livelloDistanza(100_000, 200, 100, 1, 50));
        // Un anello nullo vale 1; un minimo sopra il massimo vince.
        assertEquals(50, Regole.livelloDistanza(260, 200, 0, 1, 50));
        assertEquals(5, Regole.livelloDistanza(1000, 200, 100, 5, 3));
    }

    @Test
    void aggiuntaDropEdEsperienza() {
        // Level 0 adds nothing, and so does a zero multiplier with no fixed base.
        assertEquals(0, Regole.aggiunta(20, 2, 0, 25, 0));
        assertEquals(0, Regole.aggiunta(20, 0, 0, 25, 50));
        // 20 * 2 * 25 / 50 = 20: the mob's value times the multiplier times the share of the top
        // level.
        assertEquals(20, Regole.aggiunta(20, 2, 0, 25, 50), 1e-6);
        // Con una base fissa il valore del mob non conta: 30 * 0.5 a meta' livelli.
        assertEquals(7.5, Regole.aggiunta(999, 0.5f, 30, 25, 50), 1e-6);
        // 3 + 3 * 0.5 = 4.5 comes out as 5.
        assertEquals(5, Regole.dropMoltiplicato(3, 0.5, 64));
        // 10 doubled is 20, held at the stack size of 16.
        assertEquals(16, Regole.dropMoltiplicato(10, 1.0, 16));
        // 5 * 3.52 = 17.6 comes out as 18.
        assertEquals(18, Regole.esperienza(5, 2.52));
        assertEquals(0, Regole.esperienza(0, 3));
    }

    /**
     * Truce seconds indexed by truce level 0 to 3. MEMORIA is how long the memory lasts, 1800 s,
     * which TreguaTest shows as 30:00.
     */
    static final int[] MINUTI = { 0, 300, 600, 900 };
    static final int MEMORIA = 1800;

    /**
     * Argument order: level, truce seconds, memory level, memory seconds.
     */
    static Regole.Stato stato(int livello, int secondi, int memoria, int secondiMemoria) {
        return new Regole.Stato(livello, secondi, memoria, secondiMemoria);
    }

    @Test
    void statoSalvatoEMorti() {
        assertEquals(Regole.Stato.VUOTO, Regole.Stato.daArray(null));
        assertEquals(Regole.Stato.VUOTO, Regole.Stato.daArray(new int[] { 1, 2, 3 }));
        // The level is held to 3, a negative memory becomes 0, and memory 0 clears its seconds.
        assertEquals(stato(3, 100, 0, 0), Regole.Stato.daArray(new int[] { 5, 100, -1, 50 }));
        // Level 0 clears the truce seconds, and negative memory seconds become 0.
        assertEquals(stato(0, 0, 2, 0), Regole.Stato.daArray(new int[] { 0, 100, 2, -5 }));
        assertEquals(stato(2, 10, 3, 20), Regole.Stato.daArray(stato(2, 10, 3, 20).comeArray()));
        // Empty means level and memory are both 0; leftover seconds do not count.
        assertTrue(stato(0, 5, 0, 5).vuoto());
        assertFalse(stato(0, 0, 1, 10).vuoto());

        // In superficie: un livello oltre la memoria, fino a 3, col tempo pieno.
        assertEquals(stato(1, 300, 1, MEMORIA), Regole.morteInSuperficie(Regole.Stato.VUOTO, MINUTI, MEMORIA));
        assertEquals(stato(2, 600, 2, MEMORIA), Regole.morteInSuperficie(stato(0, 0, 1, 100), MINUTI, MEMORIA));
        assertEquals(stato(3, 900, 3, MEMORIA), Regole.morteInSuperficie(stato(3, 50, 3, 10), MINUTI, MEMORIA));
        // Sottoterra: almeno il livello 1, il conto mai in giu', la memoria intatta.
        assertEquals(stato(1, 300, 0, 0), Regole.morteSottoterra(Regole.Stato.VUOTO, MINUTI));
        assertEquals(stato(2, 300, 2, 40), Regole.morteSottoterra(stato(2, 100, 2, 40), MINUTI));
        assertEquals(stato(1, 500, 1, 40), Regole.morteSottoterra(stato(1, 500, 1, 40), MINUTI));
    }

    @Test
    void ilSecondoEIlLivelloImposto() {
        // Truce seconds reaching 0 drop the level to 0. Memory seconds reaching 0 lower the memory
        // by one and refill its timer.
        assertEquals(stato(0, 0, 1, MEMORIA), Regole.unSecondo(stato(1, 1, 2, 1), MEMORIA));
        // Memory going down to 0 leaves its timer at 0 rather than refilling it.
        assertEquals(stato(2, 9, 0, 0), Regole.unSecondo(stato(2, 10, 1, 1), MEMORIA));
        assertEquals(stato(0, 0, 1, 4), Regole.unSecondo(stato(0, 0, 1, 5), MEMORIA));

        // Setting level 0 leaves the memory and its timer as they were.
        assertEquals(stato(0, 0, 3, 5), Regole.imposta(stato(2, 10, 3, 5), 0, MINUTI, MEMORIA));
        // 5 is held to 3, which gets 900 s, and the memory rises to 3 with full time.
        assertEquals(stato(3, 900, 3, MEMORIA), Regole.imposta(Regole.Stato.VUOTO, 5, MINUTI, MEMORIA));
        // Memory 3 stays above level 1, but its timer is refilled.
        assertEquals(stato(1, 300, 3, MEMORIA), Regole.imposta(stato(0, 0, 3, 5), 1, MINUTI, MEMORIA));
    }

    @Test
    void tettoVersioneEOrologio() {
        assertEquals(10, Regole.conTetto(12, 10));
        assertEquals(5, Regole.conTetto(5, 10));
        // A cap of 0 means no cap.
        assertEquals(12, Regole.conTetto(12, 0));

        // Text after a number is ignored, missing parts count as 0, and a larger first part wins.
        // A leading "v", an empty string or null fail.
        for (String v : List.of("1.14.0", "1.14", "1.14.0-SNAPSHOT", "1.15-pre1", "2"))
            assertTrue(Regole.versioneAlmeno(v, 1, 14, 0), v);
        for (String v : List.of("1.13.9", "1.9.0", "v1.14.0", ""))
            assertFalse(Regole.versioneAlmeno(v, 1, 14, 0), v);
        assertFalse(Regole.versioneAlmeno(null, 1, 14, 0));

        // Negative seconds show as 0:00, and hours appear only from 3600 s.
        assertEquals("0:00", Regole.orologio(-5));
        assertEquals("2:05", Regole.orologio(125));
        assertEquals("1:02:05", Regole.orologio(3725));
    }

    @Test
    void coloriEVitaDellaTarga() {
        String[] vita = { "&c", "&6", "&e", "&a" };
        // The four colours split 0 to 100 into steps of 25, each including its upper edge. Zero
        // gives "", and anything above 100 gets the extra colour.
        assertEquals("", Regole.coloreVita(0, vita, "&2"));
        assertEquals("&c", Regole.coloreVita(0.5, vita, "&2"));
        assertEquals("&c", Regole.coloreVita(25, vita, "&2"));
        assertEquals("&6", Regole.coloreVita(25.5, vita, "&2"));
        assertEquals("&a", Regole.coloreVita(100, vita, "&2"));
        assertEquals("&2", Regole.coloreVita(100.5, vita, "&2"));

        // Ranges include both ends; a level outside all of them gets the default colour.
        int[][] fasce = { { 1, 9 }, { 10, 19 }, { 50, 50 } };
        String[] colori = { "&a", "&e", "&4" };
        assertEquals("&a", Regole.coloreLivello(9, fasce, colori, "&f"));
        assertEquals("&e", Regole.coloreLivello(10, fasce, colori, "&f"));
        assertEquals("&4", Regole.coloreLivello(50, fasce, colori, "&f"));
        assertEquals("&f", Regole.coloreLivello(20, fasce, colori, "&f"));

        // Health is cut down, so 7.6 gives 7. A value just under a whole number gives that number
        // (7.996 gives 8), and any positive health shows at least 1.
        assertEquals(1, Regole.vitaScritta(0.7));
        assertEquals(0, Regole.vitaScritta(0));
        assertEquals(8, Regole.vitaScritta(7.996));
        assertEquals(7, Regole.vitaScritta(7.6));
    }
}
