package it.f66.weyland;

/**
 * La matematica dei mostri, senza dipendenze da Bukkit e Adventure.
 */
final class Regole {
    private Regole() {}

    /**
     * Il livello di profondità: sotto la soglia è casuale tra i due estremi, sopra si
     * interpola tra le soglie date.
     */
    static int livelloProfondita(double profondita, double sogliaSuperficie, int minLivello,
            int maxLivello, double[] soglie, int[] livelli, double fattoreCasuale) {
        // Above the floor depth the level is drawn at random; minLivello and maxLivello may arrive
        // in either order. With a factor in [0,1) the result stays in [min,max], e.g. min 2, max
        // 5, factor 0.99 gives 2 + floor(3.96) = 5.
        if (profondita < sogliaSuperficie) {
            int min = Math.min(minLivello, maxLivello);
            int max = Math.max(minLivello, maxLivello);
            return min + (int) Math.floor(fattoreCasuale * (max - min + 1));
        }
        // Soglie must be ascending and as long as livelli; the first threshold and below gives the
        // first level flat.
        if (profondita <= soglie[0]) {
            return livelli[0];
        }
        for (int i = 1; i < soglie.length; i++) {
            if (profondita <= soglie[i]) {
                // Linear interpolation inside the band, floored: thresholds 10 and 30 with levels
                // 2 and 6 at depth 20 give t = 0.5 and level 4. Two equal neighbouring thresholds
                // never reach this division, since the depth already matched the earlier one.
                double t = (profondita - soglie[i - 1]) / (soglie[i] - soglie[i - 1]);
                return (int) Math.floor(livelli[i - 1] + t * (livelli[i] - livelli[i - 1]));
            }
        }
        // Beyond the last threshold the last level holds.
        return livelli[livelli.length - 1];
    }

    /** Il livello di distanza, clampato al massimo, né mai sotto il minimo. */
    static int livelloDistanza(double distanza, double libera, double anello, int minimo, int massimo) {
        // Distance inside the free zone counts as zero, so the result then falls back to minimo.
        double h = Math.max(0, distanza - libera);
        // A ring of zero is treated as 1 to avoid dividing by zero. The minimum is applied last,
        // so it wins when it exceeds the maximum: base 5, max 3 always returns 5.
        return Math.max(minimo, Math.min(massimo,
                (int) Math.floor(h / (anello == 0 ? 1 : anello))));
    }

    /**
     * Quanto aggiungere a un attributo, da applicare con un modificatore ADD_NUMBER fisso.
     * I calcoli sono in virgola mobile a precisione singola.
     */
    static double aggiunta(float base, float valore, float massimo, int livello, int livelloMax) {
        // No levels or no multiplier means no modifier at all, which also avoids dividing by zero.
        if (livelloMax == 0 || valore == 0) {
            return 0;
        }
        // The cast keeps the division in floating point: level 5 of 10 gives 0.5, not 0.
        float parte = ((float) livello) / livelloMax;
        // With a fixed maximum the addition ignores the base value: maximum 30, multiplier 0.5,
        // half the levels gives 7.5.
        return massimo > 0 ? parte * (massimo * valore) : base * valore * parte;
    }

    /**
     * Quanto bottino lascia cadere: sale con il moltiplicatore, ma mai oltre il tetto.
     */
    static int dropMoltiplicato(int base, double moltiplicatore, int tetto) {
        // Math.round on a float returns an int; e.g. base 3, multiplier 0.5 gives round(4.5) = 5,
        // then capped.
        return Math.min(tetto, Math.round(base + base * (float) moltiplicatore));
    }

    /** Quanta esperienza prende chi l'ha ucciso: scala col livello, senza massimo proprio. */
    static int esperienza(int base, double moltiplicatore) {
        return (int) Math.round(base + base * moltiplicatore);
    }

    /** La vita in targhetta: interi, salvo una vita tra 0 e 1, che si mostra come 1. */
    static int vitaScritta(double vita) {
        // A living mob under one point would otherwise show 0.
        if (vita > 0 && vita < 1) {
            return 1;
        }
        // Rounding to hundredths and then truncating: 7.996 becomes 8, while 7.6 stays 7.
        return (int) (Math.round(vita * 100) / 100.0);
    }

    /** Il colore del livello: il primo intervallo che lo contiene, se no quello di riserva. */
    static String coloreLivello(int livello, int[][] intervalli, String[] colori, String altro) {
        for (int i = 0; i < intervalli.length; i++) {
            if (livello >= intervalli[i][0] && livello <= intervalli[i][1]) {
                return colori[i];
            }
        }
        return altro;
    }

    /** Il colore della vita: un gradino ogni venticinque punti, poi quello di riserva. */
    static String coloreVita(double vita, String[] colori, String altro) {
        // A dead mob has no health colour.
        if (vita <= 0) {
            return "";
        }
        // Two ceilings amount to one step per 25 points: 30 health gives ceil(6/5) = 2, so the
        // second colour.
        int gradino = (int) Math.ceil(Math.ceil(vita / 5d) / 5d);
        return gradino >= 1 && gradino <= colori.length ? colori[gradino - 1] : altro;
    }

    /**
     * Un livello con i suoi secondi rimasti, e una memoria con i suoi; si salva come array.
     */
    record Stato(int livello, int secondi, int memoria, int secondiMemoria) {
        static final Stato VUOTO = new Stato(0, 0, 0, 0);

        boolean vuoto() {
            // A state counts as empty only when both level and memory are off, whatever the
            // counters say.
            return livello <= 0 && memoria <= 0;
        }

        int[] comeArray() {
            return new int[] { livello, secondi, memoria, secondiMemoria };
        }

        static Stato daArray(int[] dati) {
            if (dati == null || dati.length < 4) {
                return VUOTO;
            }
            // Saved data is clamped to levels 0..3, and an off level or memory has its seconds
            // forced to zero.
            int livello = Math.max(0, Math.min(3, dati[0]));
            int memoria = Math.max(0, Math.min(3, dati[2]));
            return new Stato(livello,
                    livello > 0 ? Math.max(0, dati[1]) : 0,
                    memoria,
                    memoria > 0 ? Math.max(0, dati[3]) : 0);
        }
    }

    /** Morte in superficie: il livello sale di uno oltre la memoria, fino a 3, e la memoria lo segue. */
    static Stato morteInSuperficie(Stato stato, int[] minuti, int durataMemoria) {
        // Minuti is indexed by level up to 3, so it needs at least four entries.
        int livello = Math.min(3, stato.memoria() + 1);
        return new Stato(livello, minuti[livello], livello, durataMemoria);
    }

    /**
     * Morte sottoterra: il livello si accende senza toccare la memoria. Se era spento parte
     * dal livello 1 col tempo pieno; se era già acceso, il conto si tocca solo se sale.
     */
    static Stato morteSottoterra(Stato stato, int[] minuti) {
        int livello = Math.max(1, stato.livello());
        // At the same level the time never drops; coming from zero it starts at minuti[1].
        int secondi = livello == stato.livello() ? Math.max(stato.secondi(), minuti[1]) : minuti[1];
        return new Stato(livello, secondi, stato.memoria(), stato.secondiMemoria());
    }

    /** Il rintocco di un secondo: i conti scendono, e allo zero il livello si spegne. */
    static Stato unSecondo(Stato stato, int durataMemoria) {
        int livello = stato.livello();
        int secondi = stato.secondi();
        // The counter goes down only while the level is on; reaching zero switches it off.
        if (livello > 0 && --secondi <= 0) {
            livello = 0;
            secondi = 0;
        }
        int memoria = stato.memoria();
        int secondiMemoria = stato.secondiMemoria();
        // When memory runs out it drops one step and restarts the full duration, until it reaches
        // zero.
        if (memoria > 0 && --secondiMemoria <= 0) {
            memoria--;
            secondiMemoria = memoria > 0 ? durataMemoria : 0;
        }
        return new Stato(livello, secondi, memoria, secondiMemoria);
    }

    /** Imposta il livello chiesto, o lo spegne a zero. */
    static Stato imposta(Stato stato, int livello, int[] minuti, int durataMemoria) {
        // Switching off keeps the memory; raising lifts the memory at least to the level and
        // restarts its timer.
        return livello <= 0
                ? new Stato(0, 0, stato.memoria(), stato.secondiMemoria())
                : new Stato(Math.min(3, livello), minuti[Math.min(3, livello)],
                        Math.max(stato.memoria(), Math.min(3, livello)), durataMemoria);
    }

    /** Il valore, limitato al tetto se il tetto è positivo. */
    static int conTetto(int valore, int tetto) {
        // Zero or a negative cap means no cap.
        return tetto > 0 ? Math.min(valore, tetto) : valore;
    }

    /**
     * Vero se la versione è almeno quella minima, confrontando le cifre iniziali di ogni campo.
     */
    static boolean versioneAlmeno(String attuale, int... minima) {
        // A null version compares as all zeros, so it passes only a minimum made of zeros.
        String[] campi = attuale == null ? new String[0] : attuale.trim().split("[.-]");
        for (int i = 0; i < minima.length; i++) {
            // Missing fields count as 0, so "1.21" meets 1.21.0; the first differing field
            // decides.
            int numero = i < campi.length ? cifreIniziali(campi[i]) : 0;
            if (numero != minima[i]) {
                return numero > minima[i];
            }
        }
        return true;
    }

    private static int cifreIniziali(String campo) {
        int numero = 0;
        // At most nine digits, so the value stays within int; "4-SNAPSHOT" reads as 4, and letters
        // first give 0.
        for (int i = 0; i < campo.length() && i < 9 && Character.isDigit(campo.charAt(i)); i++) {
            numero = numero * 10 + (campo.charAt(i) - '0');
        }
        return numero;
    }

    /** I secondi come orologio: con le ore solo se ci sono. */
    static String orologio(int secondi) {
        // Negative seconds show as 0:00; 3725 gives 1:02:05, 125 gives 2:05.
        int totali = Math.max(0, secondi);
        int ore = totali / 3600;
        return ore > 0
                ? String.format("%d:%02d:%02d", ore, totali / 60 % 60, totali % 60)
                : String.format("%d:%02d", totali / 60, totali % 60);
    }
}
