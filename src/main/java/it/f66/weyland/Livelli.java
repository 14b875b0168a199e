package it.f66.weyland;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Levels mobs when they spawn and, through the budget queue, when they are loaded without a level.
 */
final class Livelli implements Listener {

    /** Se presente sull'entita', Weyland la salta. */
    static final NamespacedKey ESCLUSO = NamespacedKey.fromString("levelledmobs:nolevel");

    /** livello di LevelledMobs */
    static final NamespacedKey LM_LIVELLO = NamespacedKey.fromString("levelledmobs:level");

    private final Weyland plugin;

    Livelli(Weyland plugin) {
        this.plugin = plugin;
    }

    /** escluso da Weyland: tag levelledmobs:nolevel oppure mondo in {@code mondi-esclusi} */
    boolean escluso(Entity e) {
        return e.getPersistentDataContainer().has(ESCLUSO)
                || Impostazioni.mondoEscluso(plugin.cfg.mondiEsclusi, e.getWorld().getName());
    }

    /**
     * HIGHEST priority with ignoreCancelled lets other plugins cancel first, so a spawn they veto
     * is never levelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onNasce(CreatureSpawnEvent e) {
        if (!(e.getEntity() instanceof Mob mob) || escluso(mob)) return;
        long t0 = plugin.tempi.inizio();
        // tregua PRIMA del livello: un valore negativo annulla la nascita
        long tTregua = plugin.tempi.inizio();
        // The truce is asked before levelling because a negative answer cancels the spawn, and
        // levelling a mob that will not exist is wasted work.
        int tregua = plugin.tregua.nascita(mob, e.getSpawnReason());
        plugin.tempi.fine("nascita-tregua", tTregua);
        if (tregua < 0) {
            e.setCancelled(true); // muore alla nascita, senza livello e senza attributi
        } else {
            livella(mob, e.getSpawnReason(), true);
            if (tregua > 0) plugin.tregua.tocca(mob, tregua);
        }
        plugin.tempi.fine("nascita", t0);
    }

    /**
     * MONITOR priority runs last; the loaded entities are only queued here, never changed inside
     * the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCaricati(EntitiesLoadEvent e) {
        long t0 = plugin.tempi.inizio();
        for (Entity entita : e.getEntities()) {
            if (!(entita instanceof Mob mob) || escluso(mob)) continue;
            // Mobs that already have a level are skipped, so reloading a chunk never re-rolls
            // their level.
            if (plugin.statistiche.haLivello(mob)) continue; // gia livellato: niente ri-scan
            inCoda(mob);
        }
        plugin.tempi.fine("caricamento", t0);
    }

    /**
     * Accoda il livellamento col budget. Lazy: il mob potrebbe essere stato rimosso/scaricato
     * prima del suo turno, e allora l'operazione non si fa. Porta con se' il punto di partenza
     * del mob, usato per la profondita se ancora sicuro (vedi {@link #posto}).
     */
    void inCoda(Mob mob) {
        // The position is captured now because the mob may have moved by the time the queued task
        // runs.
        Location partenza = mob.getLocation();
        plugin.budget.accoda(mob.getUniqueId().toString(), () -> {
            // Each check is repeated at run time, since the mob may have been removed, excluded or
            // levelled while it waited in the queue.
            if (mob.isValid() && !escluso(mob) && !plugin.statistiche.haLivello(mob)) {
                livella(mob, mob.getEntitySpawnReason(), false, posto(mob, partenza));
            }
        });
    }

    /**
     * Il punto SICURO per sondare la profondita: quello di partenza se e' ancora nel mondo del
     * mob e il suo chunk e' caricato, altrimenti la posizione attuale del mob.
     */
    static Location posto(Mob mob, Location partenza) {
        World mondo;
        try {
            mondo = partenza.getWorld();
        } catch (IllegalArgumentException annullato) {
            mondo = null;
        }
        boolean tenuto = mondo != null && mondo == mob.getWorld()
                && mondo.isChunkLoaded(partenza.getBlockX() >> 4, partenza.getBlockZ() >> 4);
        return tenuto ? partenza : mob.getLocation();
    }

    void livella(Mob mob, CreatureSpawnEvent.SpawnReason motivo, boolean scrivi) {
        livella(mob, motivo, scrivi, mob.getLocation());
    }

    /** {@code punto} e' dove si calcola il livello: la nascita passa la posizione del mob, la coda quella di {@link #posto}. */
    void livella(Mob mob, CreatureSpawnEvent.SpawnReason motivo, boolean scrivi, Location punto) {
        // LevelledMobs data is removed first, so its modifiers do not stack on top of the ones
        // applied here.
        ripulisciLm(mob);
        // i tempi si misurano solo alla nascita
        long t0 = scrivi ? plugin.tempi.inizio() : 0L;
        int livello = calcola(punto);
        if (scrivi) {
            plugin.tempi.fine("nascita-profondita", t0);
            t0 = plugin.tempi.inizio();
        }
        plugin.statistiche.applica(mob, livello, motivo == CreatureSpawnEvent.SpawnReason.SPAWNER);
        if (scrivi) {
            plugin.tempi.fine("nascita-attributi", t0);
        }
        // Equipment is given only at spawn; mobs levelled from the queue keep what they already
        // carry.
        if (scrivi) plugin.bottino.equipaggia(mob); // solo alla nascita
    }

    /**
     * Decide il livello in base ai parametri del config: distanza orizzontale nel Nether e
     * nell'End, profondita sotto la superficie altrove.
     */
    int calcola(Location pos) {
        Impostazioni c = plugin.cfg;
        World mondo = pos.getWorld();
        if (mondo == null) {
            return c.livelloMinimo;
        }
        return switch (mondo.getEnvironment()) {
            case NETHER -> Regole.livelloDistanza(orizzontale(pos), c.netherLibera, c.netherAnello,
                    c.livelloMinimo, c.livelloMassimo);
            case THE_END -> Regole.livelloDistanza(orizzontale(pos), c.endLibera, c.endAnello,
                    c.livelloMinimo, c.livelloMassimo);
            default -> {
                // profondita misurata dal blocco sopra il punto; un valore negativo vale zero
                double profondita = Math.max(0.0, plugin.profondita.valore(
                        pos.getBlock().getRelative(0, 1, 0).getLocation(), false));
                int livello = Regole.livelloProfondita(profondita, c.sogliaSuperficie, c.superficieMin, c.superficieMax,
                        c.puntiProfondita, c.livelliProfondita, ThreadLocalRandom.current().nextDouble());
                yield Math.max(c.livelloMinimo, Math.min(c.livelloMassimo, livello));
            }
        };
    }

    /** spiega da dove viene il livello: distanza, superficie o sottosuolo */
    String origine(CommandSender sender, Location pos) {
        World mondo = pos.getWorld();
        if (mondo == null) return "?";
        return switch (mondo.getEnvironment()) {
            case NETHER, THE_END -> Lang.t(sender, "info.distance", "blocks", String.format(Locale.ROOT, "%.0f", orizzontale(pos)));
            default -> {
                double profondita = plugin.profondita.valore(pos.getBlock().getRelative(0, 1, 0).getLocation(), false);
                // The surface/underground split uses the same threshold as calcola, so the
                // explanation matches the level that was given.
                boolean scoperto = profondita < plugin.cfg.sogliaSuperficie;
                yield scoperto
                        ? Lang.t(sender, "info.surface", "depth", String.format(Locale.ROOT, "%.2f", profondita))
                        // la banda e' la parte intera della profondita, al massimo 3
                        : Lang.t(sender, "info.underground", "depth", String.format(Locale.ROOT, "%.2f", profondita),
                                "band", (int) Math.min(3, Math.floor(profondita)),
                                "nomms", plugin.profondita.mmsCollegato() ? "" : Lang.t(sender, "info.no-mms"));
            }
        };
    }

    private static double orizzontale(Location pos) {
        // Straight-line distance from the world origin in x and z: at (300, 400) it is 500.
        return Math.sqrt(pos.getX() * pos.getX() + pos.getZ() * pos.getZ());
    }

    /**
     * Toglie i livelli di LevelledMobs dal mob (modificatori e chiavi del namespace
     * levelledmobs, tranne {@link #ESCLUSO}), se il mob ne ha uno.
     */
    private void ripulisciLm(Mob mob) {
        PersistentDataContainer pdc = mob.getPersistentDataContainer();
        if (!pdc.has(LM_LIVELLO)) {
            return;
        }
        plugin.statistiche.togliModificatoriLm(mob);
        // The keys are copied first because removing entries while iterating the live key set is
        // unsafe. ESCLUSO is kept so the mob stays excluded.
        for (NamespacedKey chiave : new ArrayList<>(pdc.getKeys())) {
            if (chiave.getNamespace().equals("levelledmobs") && !chiave.equals(ESCLUSO)) {
                pdc.remove(chiave);
            }
        }
    }
}
