package it.f66.weyland;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;

/**
 * Tregua per chi resta in superficie: i mostri ostili vicini vengono indeboliti o fatti sparire, e i
 * danni che fanno si riducono secondo il livello della tregua.
 */
final class Tregua implements Listener {

    /** Chiavi di metadato messe sui giocatori. */
    static final String META_SUPERFICIE = "weyland-superficie";
    static final String META_TREGUA = "weyland-tregua";
    static final String META_TABELLA = "tabella-extra";
    /** Letto sul giocatore morto: se vero, la morte conta come causata da un mostro. */
    static final String META_ASSEDIO = "assedio-morte-mostro";

    /** Nascite volute (comandi, uova, costruzioni, allevamento): questi mostri non si fanno sparire. */
    private static final Set<CreatureSpawnEvent.SpawnReason> SCENA = EnumSet.of(CreatureSpawnEvent.SpawnReason.CUSTOM,
            CreatureSpawnEvent.SpawnReason.COMMAND,
            CreatureSpawnEvent.SpawnReason.SPAWNER_EGG,
            CreatureSpawnEvent.SpawnReason.DISPENSE_EGG,
            CreatureSpawnEvent.SpawnReason.EGG,
            CreatureSpawnEvent.SpawnReason.BUCKET,
            CreatureSpawnEvent.SpawnReason.RAID,
            CreatureSpawnEvent.SpawnReason.BUILD_WITHER,
            CreatureSpawnEvent.SpawnReason.BUILD_IRONGOLEM,
            CreatureSpawnEvent.SpawnReason.BUILD_SNOWMAN,
            CreatureSpawnEvent.SpawnReason.BUILD_COPPERGOLEM,
            CreatureSpawnEvent.SpawnReason.BREEDING,
            CreatureSpawnEvent.SpawnReason.CURED);

    /** Trasformazioni di un'entita' gia' esistente: non si impediscono. */
    private static final Set<CreatureSpawnEvent.SpawnReason> CONVERSIONI = EnumSet.of(
            CreatureSpawnEvent.SpawnReason.LIGHTNING, CreatureSpawnEvent.SpawnReason.FROZEN,
            CreatureSpawnEvent.SpawnReason.DROWNED, CreatureSpawnEvent.SpawnReason.INFECTION,
            CreatureSpawnEvent.SpawnReason.PIGLIN_ZOMBIFIED);

    /** I boss non si indeboliscono ne' si fanno sparire. */
    private static final Set<EntityType> BOSS = EnumSet.of(
            EntityType.WITHER, EntityType.ELDER_GUARDIAN, EntityType.WARDEN, EntityType.ENDER_DRAGON);

    private final Weyland plugin;
    private final NamespacedKey chiave;
    final NamespacedKey indebolito;
    private final Map<UUID, Regole.Stato> stati = new HashMap<>();
    /** Solo in memoria: se il giocatore e' in superficie, aggiornato a ogni suo giro. */
    private final Map<UUID, Boolean> sopra = new HashMap<>();
    /** Quante tregue sono attive: se nessuna, gli eventi escono subito. */
    private int attive;
    /** Per ogni mondo, i giocatori candidati calcolati una volta per tick. */
    private final Map<UUID, Elenco> elenchi = new HashMap<>();
    private final IntSupplier orologio;

    /** I giocatori candidati di un mondo, e fra loro quelli in tregua, riferiti a un tick. */
    private static final class Elenco {
        final List<Player> giocatori = new ArrayList<>();
        final List<Player> tregue = new ArrayList<>();
        /** Il giro a cui e' riferito l'elenco: {@link Integer#MIN_VALUE} vuol dire da rifare. */
        int tick = Integer.MIN_VALUE;
    }

    Tregua(Weyland plugin) {
        this(plugin, () -> org.bukkit.Bukkit.getCurrentTick());
    }

    /** Con l'orologio dei tick fornito da fuori. */
    Tregua(Weyland plugin, IntSupplier orologio) {
        this.plugin = plugin;
        this.orologio = orologio;
        this.chiave = new NamespacedKey(plugin, "tregua");
        this.indebolito = new NamespacedKey(plugin, "indebolito");
    }

    Regole.Stato stato(Player p) {
        return stati.getOrDefault(p.getUniqueId(), Regole.Stato.VUOTO);
    }

    /** Vero solo se una tregua resta aperta e chi la porta e' in superficie adesso. */
    boolean inTregua(Player p) {
        if (!plugin.cfg.tregua) return false;
        Regole.Stato s = stati.get(p.getUniqueId());
        return s != null && s.livello() > 0 && Boolean.TRUE.equals(sopra.get(p.getUniqueId()));
    }

    /** Salva lo stato in memoria e nel contenitore persistente, poi aggiorna i segni. */
    private void metti(Player p, Regole.Stato s) {
        metti(p, s, true);
    }

    private void metti(Player p, Regole.Stato s, boolean conta) {
        Regole.Stato prima = stati.get(p.getUniqueId());
        int livelloPrima = prima == null ? 0 : prima.livello();
        if (s.vuoto()) {
            stati.remove(p.getUniqueId());
            p.getPersistentDataContainer().remove(chiave);
        } else {
            stati.put(p.getUniqueId(), s);
            // Writes the state to the player's persistent data as well, so a truce survives a
            // quit, and entra reads it back on join.
            p.getPersistentDataContainer().set(chiave, PersistentDataType.INTEGER_ARRAY, s.comeArray());
        }
        // Sends the end message only when the level drops from positive to zero or below. Emptying
        // a state that was already empty stays silent.
        if (livelloPrima > 0 && s.livello() <= 0) finita(p);
        if (conta) contaAttive();
        segni(p, s);
    }

    private void contaAttive() {
        int n = 0;
        for (Regole.Stato st : stati.values()) if (st.livello() > 0) n++;
        attive = n;
    }

    /** Porta la tregua al livello dato; se positivo, la annuncia. */
    void imposta(Player p, int livello) {
        Impostazioni cfg = plugin.cfg;
        metti(p, Regole.imposta(stato(p), livello, cfg.treguaDurate, cfg.treguaMemoria));
        if (livello > 0) cominciata(p);
    }

    /** Cancella lo stato di tregua del giocatore. */
    void azzera(Player p) {
        metti(p, Regole.Stato.VUOTO);
    }

    /** Ogni giocatore viene controllato una volta ogni 20 tick, in un turno scelto dal suo UUID. */
    static boolean suoTurno(UUID id, int quandoOra) {
        // floorMod keeps both sides between 0 and 19 even when the hash or the tick is negative.
        // This spreads players over the 20 ticks of a second, so each is checked once per second.
        return Math.floorMod(id.hashCode(), 20) == Math.floorMod(quandoOra, 20);
    }

    /** Il giro periodico; le tregue attive si ricontano anche se il giro fallisce. */
    void ciclo() {
        try {
            giro();
        } finally {
            contaAttive();
        }
    }

    private void giro() {
        Impostazioni cfg = plugin.cfg;
        int quandoOra = orologio.getAsInt();
        for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
            UUID id = p.getUniqueId();
            if (!suoTurno(id, quandoOra)) continue;
            Regole.Stato s = stati.get(id);
            boolean eraInTregua = s != null && s.livello() > 0;
            boolean oraSopra = p.getWorld().getEnvironment() == World.Environment.NORMAL
                && plugin.profondita.superficie(testa(p), eraInTregua);
            // The previous value decides whether the metadata changes. Null means the player
            // joined since the last check, so the metadata is always written once.
            Boolean prima = sopra.put(id, oraSopra);
            if (prima == null || prima != oraSopra) p.setMetadata(META_SUPERFICIE, new FixedMetadataValue(plugin, oraSopra));
            if (s == null) continue;
            if (!cfg.tregua) { segni(p, s); continue; }
            // Da morto il tempo non scorre.
            if (!p.isDead()) s = Regole.unSecondo(s, cfg.treguaMemoria);
            // Passes false so the count is not rebuilt for every player. The finally block in
            // ciclo recounts once per cycle.
            metti(p, s, false);
            // Appena tornato in superficie: si occupa di chi lo sta gia' puntando.
            if (oraSopra && Boolean.FALSE.equals(prima) && s.livello() > 0) toccaChiLoPunta(p);
        }
    }

    private static Location testa(Player p) {
        return p.getLocation().getBlock().getRelative(0, 1, 0).getLocation();
    }

    private void segni(Player p, Regole.Stato s) {
        if (s.livello() > 0 && plugin.cfg.tregua) {
            p.setMetadata(META_TREGUA, new FixedMetadataValue(plugin, s.livello()));
            p.setMetadata(META_TABELLA, new FixedMetadataValue(plugin, righe(p, s)));
        } else {
            p.removeMetadata(META_TREGUA, plugin);
            p.removeMetadata(META_TABELLA, plugin);
        }
    }

    private List<String> righe(Player p, Regole.Stato s) {
        List<String> r = new ArrayList<>(3);
        r.add(Lang.t(p, "truce.table.title"));
        if (Boolean.TRUE.equals(sopra.get(p.getUniqueId()))) r.add(Lang.t(p, "truce.table.active"));
        else if (!fuori(p.getWorld())) r.add(Lang.t(p, "truce.table.underground"));
        else r.add(Lang.t(p, "truce.table.elsewhere"));
        r.add(Lang.t(p, "truce.table.end", "time", Regole.orologio(s.secondi())));
        return r;
    }

    private void cominciata(Player p) {
        String m = Lang.t(p, "truce.bar-start");
        if (!plugin.dioTabella && !m.isEmpty()) p.sendActionBar(Lang.colori(m));
        // Subito, senza aspettare il giro del secondo.
        boolean su = p.getWorld().getEnvironment() == World.Environment.NORMAL
            && plugin.profondita.superficie(testa(p), true);
        if (!Boolean.valueOf(su).equals(sopra.put(p.getUniqueId(), su)))
            p.setMetadata(META_SUPERFICIE, new FixedMetadataValue(plugin, su));
        toccaChiLoPunta(p);
    }

    private void finita(Player p) {
        String m = Lang.t(p, "truce.bar-end");
        if (!plugin.dioTabella && !m.isEmpty()) p.sendActionBar(Lang.colori(m));
    }

    void entra(Player p) {
        Regole.Stato s = Regole.Stato.daArray(
            p.getPersistentDataContainer().get(chiave, PersistentDataType.INTEGER_ARRAY));
        // Clears the surface flag so the next check treats the player as new and rewrites the
        // metadata.
        sopra.remove(p.getUniqueId());
        // Cached lists may still be missing this player; marking them stale forces a rebuild on
        // next use.
        scadi();
        if (!s.vuoto()) {
            stati.put(p.getUniqueId(), s);
            contaAttive();
            segni(p, s);
        }
    }

    void esce(Player p) {
        Regole.Stato s = stati.remove(p.getUniqueId());
        // Persists the in-memory state before removal. Without this, ticks counted since joining
        // would be lost on quit.
        if (s != null) p.getPersistentDataContainer().set(chiave, PersistentDataType.INTEGER_ARRAY, s.comeArray());
        sopra.remove(p.getUniqueId());
        contaAttive();
        // Players who left must drop out of cached candidate lists, or those lists would keep
        // stale Player references.
        scadi();
        p.removeMetadata(META_TREGUA, plugin);
        p.removeMetadata(META_TABELLA, plugin);
        p.removeMetadata(META_SUPERFICIE, plugin);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntra(PlayerJoinEvent e) {
        entra(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsce(PlayerQuitEvent e) {
        esce(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCambiaMondo(PlayerChangedWorldEvent e) {
        scadi();
        Player p = e.getPlayer();
        // Cambiando mondo non si e' piu' in superficie fino al prossimo giro.
        if (Boolean.TRUE.equals(sopra.put(p.getUniqueId(), false)))
            p.setMetadata(META_SUPERFICIE, new FixedMetadataValue(plugin, false));
    }

    /** Morte per mano di un mostro: la tregua cambia secondo dove si e' morti. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMorte(PlayerDeathEvent e) {
        Impostazioni cfg = plugin.cfg;
        Player morto = e.getEntity();

        if (!cfg.tregua || fuori(morto.getWorld())) return;
        // A death credited to a player is not a monster death, even if a monster also dealt
        // damage.
        if (morto.getKiller() != null) return;
        boolean cattivo = e.getDamageSource().getCausingEntity() instanceof Enemy || metaVero(morto, META_ASSEDIO);
        if (!cattivo) return;

        Regole.Stato s = stato(morto);
        Regole.Stato nuovo;
        // Passes true, the same as for someone in a truce, so the surface check on death matches
        // the one used while the truce runs.
        if (plugin.profondita.superficie(testa(morto), true)) {
            nuovo = Regole.morteInSuperficie(s, cfg.treguaDurate, cfg.treguaMemoria);
        } else if (cfg.treguaSottoterra) {
            nuovo = Regole.morteSottoterra(s, cfg.treguaDurate);
        } else {
            // Dying underground with underground deaths turned off leaves the state unchanged.
            return;
        }
        metti(morto, nuovo);
    }

    /** Rinascita con la tregua appena rinnovata: la si annuncia di nuovo poco dopo. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRinasce(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        Regole.Stato s = stato(p);
        // Announces again only when the remaining seconds equal the full duration of the current
        // level, meaning the death handler has just renewed the truce. Any other respawn stays
        // silent.
        if (!plugin.cfg.tregua || s.livello() <= 0 || s.secondi() != plugin.cfg.treguaDurate[s.livello()]) return;
        // Runs two ticks later so the message reaches a player who has already respawned. The
        // lambda checks again that the player is still online, alive and holds a truce.
        org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && !p.isDead() && stato(p).livello() > 0) cominciata(p);
        }, 2L);
    }

    /** Vero per i mondi non normali o esclusi dalla configurazione. */
    private boolean fuori(World w) {
        return w.getEnvironment() != World.Environment.NORMAL
            || Impostazioni.mondoEscluso(plugin.cfg.mondiEsclusi, w.getName());
    }

    private static boolean metaVero(Player p, String chiave) {
        for (var m : p.getMetadata(chiave)) if (m.asBoolean()) return true;
        return false;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDanno(EntityDamageByEntityEvent e) {
        // Nessuno tiene una tregua: non si prova nemmeno a scoprire chi ha colpito.
        if (attive == 0) return;
        if (!(e.getEntity() instanceof Player p) || !inTregua(p)) return;
        if (!(e.getDamageSource().getCausingEntity() instanceof Enemy)) return;
        // Scales damage by one minus the configured fraction for the level: with a fraction of
        // 0.25 and 8 damage the hit drops to 6. The array is indexed by level, so it must cover
        // every level that can be set.
        e.setDamage(e.getDamage() * (1 - plugin.cfg.treguaDanni[stato(p).livello()]));
    }

    /** Un mostro non puo' dare fuoco a chi e' in tregua, nemmeno con un proiettile. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onFuoco(EntityCombustByEntityEvent e) {
        if (attive == 0) return;
        if (!(e.getEntity() instanceof Player p) || !inTregua(p)) return;
        Entity c = e.getCombuster();
        // Traces a projectile back to its shooter, so an arrow fired by a monster counts as fire
        // from a monster.
        if (c instanceof Projectile pr && pr.getShooter() instanceof Entity tiratore) c = tiratore;
        if (c instanceof Enemy) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBersaglio(EntityTargetLivingEntityEvent e) {
        if (attive == 0) return;
        if (!(e.getTarget() instanceof Player p) || !(e.getEntity() instanceof Mob m)) return;
        if (!(m instanceof Enemy) || !inTregua(p) || plugin.livelli.escluso(m)) return;
        // Cancels targeting only when the monster was removed; a weakened monster may still
        // target.
        if (colpisci(m, stato(p).livello())) e.setCancelled(true);
    }

    /**
     * Fa sparire il mostro se e' vietato a questo livello, altrimenti lo indebolisce. I boss restano
     * come sono.
     *
     * @return {@code true} se il mostro e' stato tolto di mezzo e non va indebolito.
     */
    private boolean colpisci(Mob m, int livello) {
        // Bosses are neither removed nor weakened, and targeting goes ahead.
        if (BOSS.contains(m.getType())) return false;
        if (plugin.cfg.treguaVietati.get(livello).contains(m.getType()) && sparibile(m)) {
            sparisci(m);
            return true;
        }
        tocca(m, livello);
        return false;
    }

    /** Si occupa dei mostri nel raggio che stanno gia' puntando il giocatore. */
    private void toccaChiLoPunta(Player p) {
        int livello = stato(p).livello();
        if (livello <= 0 || !inTregua(p)) return;
        int r = plugin.cfg.treguaRaggio;
        for (Entity e : p.getNearbyEntities(r, r, r)) {
            if (!(e instanceof Mob m) || !(m instanceof Enemy) || !p.equals(m.getTarget())) continue;
            if (plugin.livelli.escluso(m)) continue;
            colpisci(m, livello);
        }
    }

    /**
     * Decide che fare di un mostro che nasce in superficie vicino a un giocatore in tregua.
     *
     * @return il livello della tregua del giocatore entro il raggio, {@code -1} se la bestia e' un
     *         vietato (da rimuovere, non da indebolire), oppure {@code 0} se non c'e' nessuno da
     *         tenere.
     */
    int nascita(LivingEntity entita, CreatureSpawnEvent.SpawnReason motivo) {
        // Cheap checks come first so most spawns exit before any list is built or any distance is
        // measured.
        if (attive == 0 || !(entita instanceof Enemy) || !plugin.cfg.tregua || BOSS.contains(entita.getType())) return 0;
        Location l = entita.getLocation();
        if (l.getWorld() == null || l.getWorld().getEnvironment() != World.Environment.NORMAL) return 0;
        // Fills the per-world cache for this tick. The tregue list read on the next line is valid
        // only after this call.
        List<Player> giocatori = candidati(l.getWorld(), orologio.getAsInt());
        // A quick pre-filter against players in a truce only. The nearest of all candidates is
        // chosen next, so a closer player without a truce blocks the effect.
        if (!qualcunoEntro(elenchi.get(l.getWorld().getUID()).tregue, l, plugin.cfg.treguaRaggio)) return 0;
        Player chi = piuVicino(giocatori, l, plugin.cfg.treguaRaggio);
        if (chi == null || !inTregua(chi)) return 0;
        // Tests the block above the spawn point, as testa does for players, with false for the
        // truce flag.
        if (!plugin.profondita.superficie(l.getBlock().getRelative(0, 1, 0).getLocation(), false)) return 0;
        int livello = stato(chi).livello();
        if (plugin.cfg.treguaVietati.get(livello).contains(entita.getType())
            && !SCENA.contains(motivo) && !CONVERSIONI.contains(motivo)) return -1;
        return livello;
    }

    /** I giocatori candidati di un mondo nel giro {@code quandoOra}, ricalcolati una volta per giro. */
    List<Player> candidati(World mondo, int quandoOra) {
        Elenco e = elenchi.computeIfAbsent(mondo.getUID(), k -> new Elenco());
        // Rebuilds at most once per tick and world. Integer.MIN_VALUE set by scadi forces a
        // rebuild.
        if (e.tick != quandoOra) {
            e.tick = quandoOra;
            e.giocatori.clear();
            e.tregue.clear();
            for (Player g : mondo.getPlayers()) {
                if (!candidato(g)) continue;
                e.giocatori.add(g);
                if (inTregua(g)) e.tregue.add(g);
            }
        }
        return e.giocatori;
    }

    /** Esclude i giocatori vanished. */
    static boolean candidato(Player g) {
        return !metaVero(g, "vanished");
    }

    /** Svuota gli elenchi di tutti i mondi, che vanno rifatti al prossimo uso. */
    private void scadi() {
        for (Elenco e : elenchi.values()) {
            e.giocatori.clear();
            e.tregue.clear();
            e.tick = Integer.MIN_VALUE;
        }
    }

    /** Vero se qualcuno in {@code elenco} e' entro {@code raggio} da {@code dove}. */
    static boolean qualcunoEntro(List<Player> elenco, Location dove, int raggio) {
        double d2 = (double) raggio * raggio;
        for (Player p : elenco)
            if (p.getWorld() == dove.getWorld() && distanzaQuadra(p, dove) <= d2) return true;
        return false;
    }

    /** Il giocatore vivo, non spettatore ne' in creativa, piu' vicino entro {@code raggio}. */
    static Player piuVicino(List<Player> elenco, Location dove, int raggio) {
        Player miglior = null;
        // Starts from the squared radius, so only players within the radius can win. With a radius
        // of 32 the threshold is 1024.
        double migliore = (double) raggio * raggio;
        for (Player p : elenco) {
            if (p.getWorld() != dove.getWorld() || p.isDead()) continue;
            GameMode gm = p.getGameMode();
            if (gm == GameMode.SPECTATOR || gm == GameMode.CREATIVE) continue;
            double d2 = distanzaQuadra(p, dove);
            // Uses <= so a player exactly on the border still counts, and on a tie the later
            // player in the list wins.
            if (d2 <= migliore) { migliore = d2; miglior = p; }
        }
        return miglior; // null = nessuno entro il raggio
    }

    static double distanzaQuadra(Player p, Location dove) {
        double dx = p.getX() - dove.getX(), dy = p.getY() - dove.getY(), dz = p.getZ() - dove.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /** Indebolisce il mostro al livello di tregua dato, una sola volta per livello. */
    void tocca(Mob m, int livello) {
        Byte gia = m.getPersistentDataContainer().get(indebolito, PersistentDataType.BYTE);
        // The stored byte records the highest level already applied. A lower or equal level is
        // skipped, so effects never stack or weaken.
        if (gia != null && gia >= livello) return;
        // A monster without a level gets one first, so the cap below has something to compare
        // against.
        if (!plugin.statistiche.haLivello(m))
            plugin.livelli.livella(m, m.getEntitySpawnReason(), false);
        Impostazioni cfg = plugin.cfg;
        // Il livello si abbassa soltanto, mai in alto.
        int lvl = plugin.statistiche.livello(m);
        int tetto = Regole.conTetto(lvl, cfg.treguaTetto[livello]);
        // Applies the cap only when it lowers a positive level, never raising a monster.
        if (lvl > 0 && tetto < lvl) plugin.statistiche.rilivella(m, tetto);
        plugin.statistiche.vitaTregua(m, cfg.treguaVita[livello]);
        // The level is stored as a byte, which holds it as long as levels stay below 128.
        m.getPersistentDataContainer().set(indebolito, PersistentDataType.BYTE, (byte) livello);
        plugin.targhette.aggiorna(m);
    }

    /** Solo mostri senza nome, non al guinzaglio, non addomesticati, senza giocatori in sella e non nati di proposito. */
    private boolean sparibile(Mob m) {
        if (m.customName() != null || m.isLeashed()) return false;
        if (m instanceof Tameable tl && tl.isTamed()) return false;
        var mezzo = m.getVehicle();
        // Riding another mob is allowed; any other vehicle protects the monster.
        if (mezzo != null && !(mezzo instanceof Mob)) return false;
        for (Entity g : m.getPassengers()) if (g instanceof Player) return false;
        return !SCENA.contains(m.getEntitySpawnReason());
    }

    /** Al tick dopo il mostro sparisce in uno sbuffo, lasciando cadere cio' che aveva raccolto. */
    private void sparisci(Mob m) {
        org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            // By the next tick the monster may already be dead or unloaded.
            if (!m.isValid()) return;
            Location punto = m.getLocation().add(0, m.getHeight() / 2.0, 0);
            List<ItemStack> bottino = Bottino.raccolti(m);
            for (ItemStack i : bottino) m.getWorld().dropItemNaturally(m.getLocation(), i);
            m.getWorld().spawnParticle(org.bukkit.Particle.POOF, punto, 16, 0.3, 0.4, 0.3, 0.02);
            m.remove();
        });
    }

    /** A un mostro indebolito restano solo gli oggetti che aveva raccolto, e niente esperienza. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMuore(EntityDeathEvent e) {
        if (!(e.getEntity() instanceof Mob m) || !m.getPersistentDataContainer().has(indebolito, PersistentDataType.BYTE)) return;
        List<ItemStack> bottino = Bottino.raccolti(m);
        List<ItemStack> tenuti = new ArrayList<>();
        for (ItemStack i : e.getDrops()) {
            // Each collected item matches at most one drop and is then taken from the list, so
            // duplicates are kept only as many times as they were collected.
            for (java.util.Iterator<ItemStack> it = bottino.iterator(); it.hasNext();) {
                if (it.next().equals(i)) { tenuti.add(i); it.remove(); break; }
            }
        }
        e.getDrops().clear();
        e.getDrops().addAll(tenuti);
        // Weakened monsters give no experience, whatever killed them.
        e.setDroppedExp(0);
    }

    /** Salva lo stato di tutti i giocatori online e ne toglie i segni. */
    void chiudi() {
        // Goes through esce so each state is saved to persistent data before memory is cleared.
        for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) esce(p);
    }
}
