package it.f66.weyland;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Targhette: un testo sopra la testa dei mob con livello, mostrato soltanto ai
 * giocatori che li guardano, li colpiscono, ne vengono colpiti o ne sono inseguiti.
 *
 * <p>Lo sguardo si fa a turno: ogni giocatore una volta ogni quattro tick, così lo
 * stesso lavoro si distribuisce sui tick invece di cadere tutto nello stesso.
 */
final class Targhette implements Listener {

    private final Weyland plugin;

    /** Una targa accesa. Ogni entità ne ha una sola, anche se più giocatori la guardano. */
    private static final class Accesa {
        final Mob mob;
        final TextDisplay testo;
        /** Fino a quale tick la targa resta visibile, per ogni giocatore che l'ha vista di recente. */
        final Map<UUID, Long> fino = new HashMap<>();
        /** La posizione dell'ultimo spostamento fatto, per non spostarla per un niente. */
        double x, y, z;
        Statistiche.Firma firma;

        Accesa(Mob mob, TextDisplay testo) {
            this.mob = mob;
            this.testo = testo;
        }
    }

    /** Accese, una per entità. */
    private final Map<UUID, Accesa> accese = new HashMap<>();

    /** Chi sta inseguendo chi: mob e giocatore bersaglio, da {@code EntityTargetLivingEntityEvent}. */
    private final Map<UUID, UUID> inseguono = new HashMap<>();

    /** Mob che hanno preso un colpo o recuperato vita: la loro targa va rifatta al prossimo tick. */
    private final Set<UUID> daRifare = new HashSet<>();

    /** Il tick dell'ultimo sguardo, per non farlo due volte nello stesso tick. */
    private int ultimoSguardo = Integer.MIN_VALUE;

    Targhette(Weyland plugin) {
        this.plugin = plugin;
    }

    /** L'orologio delle targhe, in tick del server. */
    private static long orologio() {
        return Bukkit.getCurrentTick();
    }

    /** Per quanti tick la targa resta visibile dopo che la si è vista; mai meno di quattro. */
    private static long durata(Impostazioni impostazioni) {
        return Math.max(4L, impostazioni.targhetteDurataTick);
    }

    /** A chi tocca guardare, adesso: ogni giocatore una volta ogni quattro tick, secondo il suo UUID. */
    static boolean suoTurno(UUID uuid, int tick) {
        // The low two bits of the UUID hash pick one of four slots; a player looks only on ticks
        // whose low two bits match, so each player traces once every four ticks.
        return (uuid.hashCode() & 3) == (tick & 3);
    }

    /**
     * Lo sguardo: un raggio dagli occhi di ogni giocatore di turno. Se il primo colpito
     * è un mob, e abbastanza vicino quando va visto solo da vicino, gli si mostra la targa.
     */
    void sguardo() {
        Impostazioni cfg = plugin.cfg;
        if (!cfg.targhette) return;
        int adesso = Bukkit.getCurrentTick();
        // sguardo is also reachable outside tick, so a second call in the same server tick would
        // trace every player of this slot twice.
        if (adesso == ultimoSguardo) return;
        ultimoSguardo = adesso;
        for (Player giocatore : Bukkit.getOnlinePlayers()) {
            if (!suoTurno(giocatore.getUniqueId(), adesso)) continue;
            if (giocatore.getGameMode() == GameMode.SPECTATOR || giocatore.isDead()) continue;
            if (Impostazioni.mondoEscluso(cfg.mondiEsclusi, giocatore.getWorld().getName())) continue;
            Location occhi = giocatore.getEyeLocation();
            // Il raggio ignora il giocatore stesso e il mezzo su cui sta.
            Entity mezzo = giocatore.getVehicle();
            // The zero raysize traces a thin line; fluids never stop it, blocks do, so a mob
            // behind a wall is not hit.
            var hit = giocatore.getWorld().rayTrace(occhi, occhi.getDirection(), cfg.targhetteSguardo,
                    FluidCollisionMode.NEVER, true, 0.0,
                    e -> e != giocatore && e != mezzo && (e instanceof Mob || e instanceof Player));
            // Players are accepted by the filter so that another player in front blocks the view
            // of a mob behind; only a mob as first hit shows a plate.
            if (!(hit != null && hit.getHitEntity() instanceof Mob mob)) continue;
            // Distances are compared squared to skip the square root; targhetteVicino 6 means 36
            // squared blocks.
            if (soloVicino(mob) && mob.getLocation().distanceSquared(giocatore.getLocation())
                    > cfg.targhetteVicino * cfg.targhetteVicino) continue;
            mostra(giocatore, mob);
        }
    }

    /** Un giro per tick: sguardo, inseguitori, scadenze e targhe da rifare. */
    void tick() {
        Impostazioni cfg = plugin.cfg;
        long adesso = orologio();

        if (!cfg.targhette) {
            // Spente: si tolgono quelle rimaste accese.
            if (!accese.isEmpty()) spegniTutte();
            return;
        }

        sguardo();

        // Chi ti sta inseguendo si vede anche senza guardarlo, finché resta nel raggio.
        var loro = inseguono.entrySet().iterator();
        while (loro.hasNext()) {
            var riga = loro.next();
            Player inseguito = Bukkit.getPlayer(riga.getValue());
            Mob mob = inseguito == null
                    ? null : inseguito.getWorld().getEntity(riga.getKey()) instanceof Mob m ? m : null;
            // A chase entry is dropped as soon as the player is offline, the mob is gone or
            // targets someone else, the worlds differ, or the distance exceeds the gaze range.
            if (inseguito == null || mob == null || !mob.isValid()
                    || !inseguito.equals(mob.getTarget()) || !mob.getWorld().equals(inseguito.getWorld())
                    || mob.getLocation().distanceSquared(inseguito.getLocation())
                    > (double) cfg.targhetteSguardo * cfg.targhetteSguardo) {
                loro.remove();
                continue;
            }
            // Quelli da vedere solo da vicino non si mostrano per il solo inseguimento.
            if (!soloVicino(mob)) mostra(inseguito, mob);
        }

        var it = accese.values().iterator();
        while (it.hasNext()) {
            Accesa a = it.next();
            // Mob morto o sparito, o targa non più valida: si toglie.
            if (!a.mob.isValid() || a.mob.isDead() || !a.testo.isValid()) {
                a.testo.remove();
                it.remove();
                continue;
            }
            // Scaduta per un giocatore: gli si nasconde.
            var i = a.fino.entrySet().iterator();
            while (i.hasNext()) {
                var riga = i.next();
                // Expiry uses the server tick, so a plate seen at tick 100 with a duration of 60
                // stays until tick 160 unless renewed.
                if (riga.getValue() <= adesso) {
                    Player giocatore = Bukkit.getPlayer(riga.getKey());
                    // An offline player needs no hiding; the row is still removed.
                    if (giocatore != null) giocatore.hideEntity(plugin, a.testo);
                    i.remove();
                }
            }
            // With nobody left watching the display entity is removed rather than kept hidden.
            if (a.fino.isEmpty()) {
                a.testo.remove();
                it.remove();
                continue;
            }
            // Le statistiche cambiano (colpo preso, vita recuperata): se qualcuno la guarda, si rifà.
            if (daRifare.contains(a.mob.getUniqueId())) rifai(a);
        }
        // Si svuota a ogni giro, anche per i mob la cui targa non c'è più.
        daRifare.clear();
    }

    /**
     * Sposta le targhe sopra i mob che si sono mossi di almeno un centesimo di blocco.
     * Quelle il cui mob è passato in un altro mondo si tolgono.
     */
    void segui() {
        if (accese.isEmpty()) return;
        List<UUID> perse = null;
        for (Accesa a : accese.values()) {
            if (!a.mob.isValid() || !a.testo.isValid()) continue;
            // Il mob ha cambiato mondo: la targa si toglie.
            if (!a.mob.getWorld().equals(a.testo.getWorld())) {
                if (perse == null) perse = new ArrayList<>();
                perse.add(a.mob.getUniqueId());
                continue;
            }
            double x = a.mob.getX(), y = a.mob.getY(), z = a.mob.getZ();
            // The 0.01 block threshold on each axis avoids a teleport per tick for mobs standing
            // still.
            if (Math.abs(x - a.x) < 0.01 && Math.abs(y - a.y) < 0.01 && Math.abs(z - a.z) < 0.01) continue;
            a.x = x;
            a.y = y;
            a.z = z;
            a.testo.teleport(sopraLaTesta(a.mob));
        }
        // Fuori dal giro: togliere modifica la mappa su cui si gira.
        if (perse != null) perse.forEach(this::togli);
    }

    private Location sopraLaTesta(Mob mob) {
        return mob.getLocation().add(0, mob.getHeight() + plugin.cfg.targhetteAltezza, 0);
    }

    /**
     * Accende (o riaccende) la targa e la mostra solo a {@code giocatore}, rinnovando
     * la sua visibilità.
     */
    void mostra(Player giocatore, Mob mob) {
        Impostazioni cfg = plugin.cfg;
        // Excluded mobs, dead mobs and mobs without a level never get a plate.
        if (!cfg.targhette || mob.isDead() || plugin.livelli.escluso(mob)) return;
        if (!plugin.statistiche.haLivello(mob)) return;

        Accesa a = accese.get(mob.getUniqueId());
        // A stale entry whose display is no longer valid is replaced by a fresh one.
        if (a == null || !a.testo.isValid()) {
            a = accendi(mob);
            if (a == null) return;
            accese.put(mob.getUniqueId(), a);
        }
        // Si mostra solo la prima volta, e solo a questo giocatore; dopo si rinnova la scadenza.
        if (a.fino.put(giocatore.getUniqueId(), orologio() + durata(cfg)) == null) {
            giocatore.showEntity(plugin, a.testo);
        }
    }

    /**
     * Fa comparire la targhetta sopra il mob.
     *
     * <p>{@code setVisibleByDefault(false)} la nasconde a tutti: compare solo ai
     * giocatori ai quali {@link #mostra} la mostra esplicitamente.
     */
    private Accesa accendi(Mob mob) {
        var firma = plugin.statistiche.firma(mob, false);
        TextDisplay testo = mob.getWorld().spawn(sopraLaTesta(mob), TextDisplay.class, t -> {
            // Not persistent, so a plate is never saved with the chunk and left behind after a
            // restart.
            t.setPersistent(false);
            // Hidden by default; each viewer is enabled separately with showEntity.
            t.setVisibleByDefault(false);
            t.setBillboard(Display.Billboard.CENTER);
            t.setSeeThrough(false);
            // Two ticks of interpolation smooth the moves made by segui.
            t.setTeleportDuration(2);
            t.text(Statistiche.componi(firma));
        });

        Accesa a = new Accesa(mob, testo);
        // The signature is kept so rifai can skip rebuilding an unchanged text.
        a.firma = firma;
        var pos = mob.getLocation();
        a.x = pos.getX();
        a.y = pos.getY();
        a.z = pos.getZ();
        return a;
    }

    /**
     * Il mob perde o guadagna vita: la sua targa va rifatta. Non si tocca subito:
     * si segna soltanto, e al tick si rifà una volta sola, se la targa c'è ancora.
     */
    void aggiorna(Mob mob) {
        // Only mobs with a plate are marked; others would just be cleared at the next tick.
        if (accese.containsKey(mob.getUniqueId())) daRifare.add(mob.getUniqueId());
    }

    private void togli(UUID uuid) {
        Accesa a = accese.remove(uuid);
        if (a != null) a.testo.remove();
        // Also forgets the chase, so a removed mob is not shown again through inseguono.
        inseguono.remove(uuid);
    }

    /** Toglie tutte le targhette. */
    void spegniTutte() {
        // Iterates over a copy before clearing the map.
        for (Accesa a : new ArrayList<>(accese.values())) a.testo.remove();
        accese.clear();
        inseguono.clear();
        daRifare.clear();
    }

    /** Il mob è cambiato: si rifà il testo, solo se la firma è diversa. */
    private void rifai(Accesa a) {
        var firma = plugin.statistiche.firma(a.mob, false);
        if (firma.equals(a.firma)) return;
        a.firma = firma;
        a.testo.text(Statistiche.componi(firma));
    }

    /** Se la categoria del mob vuole la targa soltanto da vicino. */
    private boolean soloVicino(Mob mob) {
        return plugin.statistiche.categoria(mob, plugin.statistiche.daSpawner(mob)).soloVicino();
    }

    /*
     * ------- eventi -------
     */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onColpito(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Mob mob)) return;
        // Colpito da un giocatore, anche con un proiettile: gli si mostra la targa.
        if (e instanceof EntityDamageByEntityEvent d) {
            Entity autore = d.getDamager();
            // The shooter is credited for a projectile so arrows count as the player's hit.
            if (autore instanceof Projectile p && p.getShooter() instanceof Entity s) autore = s;
            // Solo se il colpo non lo uccide.
            if (autore instanceof Player giocatore && e.getFinalDamage() < mob.getHealth() + mob.getAbsorptionAmount())
                mostra(giocatore, mob);
        }
        aggiorna(mob);
    }

    // Un mob che colpisce un giocatore, anche con un proiettile, gli mostra la sua targa.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onColpisce(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player giocatore)) return;
        Entity autore = e.getDamager();
        if (autore instanceof Projectile p && p.getShooter() instanceof Entity s) autore = s;
        if (autore instanceof Mob mob) mostra(giocatore, mob);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCura(EntityRegainHealthEvent e) {
        if (e.getEntity() instanceof Mob mob) aggiorna(mob);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBersaglio(EntityTargetLivingEntityEvent e) {
        if (!(e.getEntity() instanceof Mob mob)) return;
        if (!plugin.cfg.targhette || plugin.livelli.escluso(mob)) return;
        // Any non-player target, or none, ends the chase entry for this mob.
        if (e.getTarget() instanceof Player p) inseguono.put(mob.getUniqueId(), p.getUniqueId());
        else inseguono.remove(mob.getUniqueId());
    }

    // Alla morte la targa si toglie subito.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMorte(EntityDeathEvent e) {
        togli(e.getEntity().getUniqueId());
    }

    /** Il mob lascia il mondo: non insegue più nessuno, e la sua targa si toglie al prossimo tick. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onVia(EntityRemoveFromWorldEvent e) {
        if (!(e.getEntity() instanceof Mob mob)) return;
        UUID id = mob.getUniqueId();
        // La targa si toglie con un compito a parte, non dentro l'evento.
        inseguono.remove(id);
        if (accese.containsKey(id) && plugin.isEnabled())
            Bukkit.getScheduler().runTask(plugin, () -> togli(id));
    }

    /** Chi esce non guarda più nessuna targa e non è più inseguito. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsce(PlayerQuitEvent e) {
        UUID uscito = e.getPlayer().getUniqueId();
        // The display is not hidden here; the player is gone and the entry would otherwise expire
        // against no one.
        for (Accesa a : accese.values()) a.fino.remove(uscito);
        inseguono.values().removeIf(uscito::equals);
    }
}
