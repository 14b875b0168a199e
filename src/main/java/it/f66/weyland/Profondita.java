package it.f66.weyland;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * La distanza dalla superficie nell'Overworld. Se il plugin MMS e' collegato e espone
 * {@code profondita(Location, boolean)}, la misura e' sua; altrimenti si ricava dalla sola quota
 * ({@link #soloQuota}). I valori sono ricordati per un solo tick, mondo e opzione ({@link Memo}).
 */
final class Profondita {

    /**
     * Cache delle misure valida per un solo tick, un solo mondo e una sola opzione:
     * cambiando uno dei tre si svuota.
     */
    static final class Memo {

        /** numero massimo di valori ricordati per tick */
        static final int MASSIMO = 1024;

        /**
         * Coordinate impacchettate: x e z in 26 bit ciascuna, y in 12 bit spostata di 2048
         * per tenere le quote negative.
         */
        static long chiave(int x, int y, int z) {
            // x and z keep their low 26 bits, enough for ±33,554,432. y+2048 needs 0..4095, so y
            // must be within -2048..2047; any other y spills into z's bits.
            return ((long) (x & 0x3FFFFFF) << 38)
                    | ((long) (z & 0x3FFFFFF) << 12)
                    | (y + 2048) & 0xFFF;
        }

        private final Map<Long, Double> valori = new HashMap<>();
        private long tick = Long.MIN_VALUE;
        private Object mondo;
        private boolean opzione;

        Double cerca(long adesso, Object mondo, boolean opzione, long chiave) {
            // The world is compared by reference, so only the same World object counts as a match;
            // any change to tick, world or option empties the whole cache.
            if (tick != adesso || this.mondo != mondo || this.opzione != opzione) {
                valori.clear(); // il dato e' di un altro tick, mondo o opzione
                tick = adesso;
                this.mondo = mondo;
                this.opzione = opzione;
                return null;
            }
            return valori.get(chiave);
        }

        void ricorda(long chiave, double valore) {
            // Once full, new values are simply not stored for the rest of the tick; the existing
            // ones still answer.
            if (valori.size() >= MASSIMO) {
                return;
            }
            valori.put(chiave, valore);
        }

        int quanti() {
            return valori.size();
        }
    }

    private final Weyland plugin;

    /** il tick corrente, usato per invalidare il memo */
    private final LongSupplier orologio;

    private Plugin mms;
    private Method misura;

    private final Memo memo = new Memo();

    Profondita(Weyland plugin) {
        this(plugin, () -> Bukkit.getCurrentTick());
    }

    Profondita(Weyland plugin, LongSupplier orologio) {
        this.plugin = plugin;
        this.orologio = orologio;
    }

    /** si aggancia a MMS, se presente e attivo, cercando il suo metodo {@code profondita} */
    void collega(Plugin presente) {
        mms = null;
        misura = null;
        if (presente == null || !presente.isEnabled()) {
            return;
        }
        try {
            // The method is looked up by reflection, so Weyland has no compile-time dependency on
            // MMS and an older build without it only logs a warning.
            misura = presente.getClass().getMethod("profondita", Location.class, boolean.class);
            mms = presente;
            plugin.getLogger().info(Lang.t(null, "log.mms-linked", "version", presente.getPluginMeta().getVersion()));
        } catch (NoSuchMethodException versioneVecchia) {
            plugin.getLogger().warning(
                    Lang.t(null, "log.mms-old", "version", presente.getPluginMeta().getVersion()));
        }
    }

    boolean mmsCollegato() {
        return misura != null;
    }

    /** la profondita nel punto, o -1 fuori dall'Overworld e nei mondi esclusi */
    double valore(Location punto, boolean superficie) {
        World mondo = punto.getWorld();
        // Only the Overworld is measured; callers treat a negative value as "no reading".
        if (mondo == null || mondo.getEnvironment() != World.Environment.NORMAL) {
            return -1; // -1 = non si misura
        }
        if (Impostazioni.mondoEscluso(plugin.cfg.mondiEsclusi, mondo.getName())) {
            return -1;
        }
        long chiave = Memo.chiave(punto.getBlockX(), punto.getBlockY(), punto.getBlockZ());
        Double vista = memo.cerca(orologio.getAsLong(), mondo, superficie, chiave);
        if (vista != null) {
            return vista;
        }
        double misurata = conta(punto, superficie, mondo);
        memo.ricorda(chiave, misurata);
        return misurata;
    }

    private double conta(Location punto, boolean superficie, World mondo) {
        // MMS se c'e' e se risponde con un valore valido; altrimenti la sola quota
        if (misura != null && mms.isEnabled()) {
            try {
                double misurata = (Double) misura.invoke(mms, punto, superficie);
                // A negative reply from MMS falls through to the height estimate rather than being
                // stored.
                if (misurata >= 0) {
                    return misurata;
                }
            } catch (ReflectiveOperationException | RuntimeException rottura) {
                // Reflection wraps MMS's own exception, so the cause is unwrapped to log the real
                // error.
                Throwable rotto = (rottura instanceof InvocationTargetException wrapping
                        && wrapping.getCause() != null) ? wrapping.getCause() : rottura;
                plugin.getLogger().warning(Lang.t(null, "log.mms-error", "error", rotto));
                misura = null; // dopo un errore MMS non si usa piu' fino al prossimo collegamento
            }
        }
        return soloQuota(punto.getBlockY(), mondo.getMinHeight());
    }

    /** profondita ricavata dalla sola quota: 0 sopra y 20, poi 1..2, 2..3 e 3..4 verso il fondo del mondo */
    static double soloQuota(int y, int minimo) {
        // Examples: y=10 gives 1.5; y=-16 gives 2.5; with minimum -64, y=-48 gives 3.5 and
        // anything at or below -64 gives 4.
        if (y > 20) {
            return 0;
        }
        if (y > 0) {
            return 1 + (20 - y) / 20.0;
        }
        if (y > -32) {
            return 2 + (0 - y) / 32.0;
        }
        // Math.max(1, ...) prevents a division by zero or a negative divisor in worlds whose floor
        // is at or above -32.
        double t = (-32 - y) / (double) Math.max(1, -32 - minimo);
        return 3 + Math.min(1, t);
    }

    /** vero se il punto e' misurabile e sotto la soglia di superficie */
    boolean superficie(Location punto, boolean superficie) {
        double v = valore(punto, superficie);
        // -1 (outside the Overworld or an excluded world) never counts as surface.
        return v >= 0 && v < plugin.cfg.sogliaSuperficie;
    }
}
