/*
 * Handles extra loot for leveled mobs: on each death it turns the mob's category and level into
 * drop and experience factors, applies them unless the per-area kill limit is hit, and, for player
 * kills, adds configured extra items and random weapon and armor drops. Separately, equipaggia
 * puts random gear into a mob's empty slots when a caller asks. All settings come from a Tabelle
 * read once from the configuration and fetched through plugin.cfg.bottino at each use. The kill
 * counts and warning times are shared state kept on this instance; a sweep at most every 30
 * seconds removes expired entries.
 */
package it.f66.weyland;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Il bottino: drop ed esperienza moltiplicati, oggetti extra, armi e armature
 * sui mostri e il limite delle uccisioni.
 */
final class Bottino implements Listener {
    private final Weyland plugin;

    Bottino(Weyland plugin) {
        this.plugin = plugin;
    }

    /** Un oggetto che può cadere, con quanti ne cadono, chance e livello minimo. */
    record Extra(Material oggetto, int da, int a, double probabilita, int livelloMinimo) {}

    /** Le tabelle del bottino, lette dalla configurazione. */
    static final class Tabelle {
        final List<Extra> extra = new ArrayList<>();
        /**
         * Entity types that can receive gear in equipaggia and can drop weapons and armor in
         * tabella.
         */
        final Set<EntityType> armiTipi = EnumSet.noneOf(EntityType.class);
        final List<Material> armature;
        final List<Material> armi;
        /**
         * Chance for each candidate material in equipaggia, compared against a roll in [0,1): 0
         * gives nothing, and 1 or more tries every material until the caps are reached.
         */
        final double indossati;
        final double probabilitaDrop;
        final int maxArmature;
        final int maxArmi;
        final int maxArmatureDrop;
        final int maxArmiDrop;
        final boolean testeMoltiplicate;
        final boolean soloGiocatori;
        /**
         * A value of 0 or less turns the kill limit off in limite.
         */
        final int limiteUccisioni;
        final int limiteRaggio;
        final long limiteMillis;

        /**
         * A bad item or entity name is added to imp.errori and skipped, so the rest of the tables
         * still load.
         */
        Tabelle(FileConfiguration c, Impostazioni imp) {
            for (Map<?, ?> riga : c.getMapList("loot.extra")) {
                Material m = Material.matchMaterial(String.valueOf(riga.get("item")));
                if (m == null || !m.isItem()) {
                    imp.errori.add(Lang.t(null, "log.unknown-item",
                            "path", "loot.extra", "name", riga.get("item")));
                    continue;
                }
                // When the amount key is missing, "1" is used; a number read from YAML such as 3
                // becomes "3" through String.valueOf.
                int[] quanti = quanti(String.valueOf(riga.containsKey("amount") ? riga.get("amount") : "1"));
                // A missing or non-numeric chance becomes 0, and since the roll is never below 0,
                // that entry never drops. The min-level value is truncated, so 2.7 becomes 2.
                extra.add(new Extra(m, quanti[0], quanti[1], num(riga.get("chance")), (int) num(riga.get("min-level"))));
            }
            String pre = "loot.weapons-armor.";
            for (String t : c.getStringList(pre + "types")) {
                EntityType tipo = imp.tipo(pre + "types", t);
                if (tipo != null)
                    armiTipi.add(tipo);
            }
            armature = materiali(c.getStringList(pre + "armor-items"), imp, pre + "armor-items");
            armi = materiali(c.getStringList(pre + "weapons"), imp, pre + "weapons");
            indossati = c.getDouble(pre + "worn-chance");
            maxArmature = c.getInt(pre + "max-armor");
            maxArmi = c.getInt(pre + "max-weapons");
            probabilitaDrop = c.getDouble(pre + "drop-chance");
            maxArmatureDrop = c.getInt(pre + "max-armor-drops");
            maxArmiDrop = c.getInt(pre + "max-weapon-drops");
            testeMoltiplicate = c.getBoolean("loot.multiply-heads");
            soloGiocatori = c.getBoolean("loot.only-player-kills", true);
            limiteUccisioni = c.getInt("loot.limit.kills");
            // Clamped to 0..10 chunks, so the counted area is (2r+1)² chunks; for example r=2
            // covers 25 chunks.
            limiteRaggio = Math.max(0, Math.min(10, c.getInt("loot.limit.chunk-radius")));
            // Minutes are converted to milliseconds with at least 1 ms; for example 1.5 becomes
            // 90000.
            limiteMillis = Math.max(1L, Math.round(c.getDouble("loot.limit.minutes") * 60_000));
        }

        /**
         * Keeps valid item materials in their configured order and reports each invalid name.
         */
        private static List<Material> materiali(List<String> nomi, Impostazioni imp, String path) {
            List<Material> vivi = new ArrayList<>();
            for (String n : nomi) {
                Material m = Material.matchMaterial(n);
                if (m == null || !m.isItem())
                    imp.errori.add(Lang.t(null, "log.unknown-item", "path", path, "name", n));
                else
                    vivi.add(m);
            }
            return vivi;
        }

        private static double num(Object v) {
            return v instanceof Number n ? n.doubleValue() : 0.0;
        }

        /** Un numero ("3") o un intervallo ("2-5"): minimo e massimo, almeno 1; se illeggibile, 1 e 1. */
        static int[] quanti(String s) {
            // "5-" splits to just "5" and gives 5 and 5. "-3" yields an empty first part, whose
            // parse fails, so it falls back to 1 and 1.
            String[] parti = s.trim().split("-");
            try {
                int min = Integer.parseInt(parti[0].trim());
                int max = parti.length > 1 ? Integer.parseInt(parti[1].trim()) : min;
                // The bounds are swapped and raised to at least 1: "5-2" gives {2,5} and "0" gives
                // {1,1}. This keeps a ≤ b and both ≥ 1 for the nextInt in extra.
                return new int[]{Math.max(1, Math.min(min, max)), Math.max(1, Math.max(min, max))};
            } catch (NumberFormatException ignora) {
                return new int[]{1, 1};
            }
        }
    }

    /** Un numero casuale fra 0 e 1. */
    private static double caso() {
        return ThreadLocalRandom.current().nextDouble();
    }

    // =====================================================================
    // Armi e armature sui mostri
    // =====================================================================

    /**
     * Dà a caso armature e armi al mostro, negli slot ancora vuoti e senza che
     * possano cadere alla sua morte.
     */
    void equipaggia(Mob m) {
        // Skips types not listed, mobs for which Statistiche.cucciolo holds, and mobs excluded by
        // livelli.
        Tabelle t = plugin.cfg.bottino;
        if (!t.armiTipi.contains(m.getType()) || Statistiche.cucciolo(m) || plugin.livelli.escluso(m))
            return;
        EntityEquipment eq = m.getEquipment();
        if (eq == null)
            return;
        // Shuffling varies which materials win slots when several fit the same slot or the caps
        // are reached.
        List<Material> tutte = mazzo(mazzo, t.armature, t.armi);
        Collections.shuffle(tutte);
        int armatureDate = 0;
        int armiDate = 0;
        for (Material mat : tutte) {
            // Each material gets its own independent roll.
            if (caso() >= t.indossati)
                continue;
            // Whether a material is armor depends only on membership in the armor list, so a
            // material listed in both lists counts as armor.
            boolean armatura = t.armature.contains(mat);
            if (armatura ? armatureDate >= t.maxArmature : armiDate >= t.maxArmi)
                continue;
            // Every weapon goes to the main hand. Once one is placed, the hand is no longer empty
            // and later weapons are skipped.
            EquipmentSlot slot = armatura ? mat.getEquipmentSlot() : EquipmentSlot.HAND;
            // Occupied slots are never overwritten, so only the first armor piece chosen for a
            // slot is kept.
            if (!eq.getItem(slot).getType().isAir())
                continue;
            eq.setItem(slot, new ItemStack(mat));
            // A drop chance of 0 keeps this gear from falling on death. It also keeps the gear out
            // of raccolti, which only collects items with a chance of at least 1.
            eq.setDropChance(slot, 0F);
            if (armatura) {
                armatureDate++;
            } else {
                armiDate++;
            }
        }
    }

    /**
     * Svuota la lista data e la riempie con le armature e poi le armi, così la
     * stessa lista si riusa a ogni equipaggiamento.
     */
    static <T> List<T> mazzo(List<T> mazzo, List<T> armature, List<T> armi) {
        // Clearing first keeps items from an earlier call from piling up in the reused list.
        mazzo.clear();
        mazzo.addAll(armature);
        mazzo.addAll(armi);
        return mazzo;
    }

    // =====================================================================
    // La morte
    // =====================================================================

    @EventHandler(priority = EventPriority.NORMAL)
    public void onMorte(EntityDeathEvent e) {
        if (!(e.getEntity() instanceof Mob mob) || plugin.livelli.escluso(mob) || !plugin.statistiche.haLivello(mob))
            return;
        // Quello indebolito dalla tregua non dà nessun bottino in più.
        if (mob.getPersistentDataContainer().has(plugin.tregua.indebolito, PersistentDataType.BYTE))
            return;
        // Timing starts after the early exits, so every later return must call tempi.fine with the
        // same label.
        long t = plugin.tempi.inizio();
        Tabelle tab = plugin.cfg.bottino;
        int liv = plugin.statistiche.livello(mob);
        int maxLivello = plugin.cfg.livelloMassimo;

        Player killer = mob.getKiller();
        // only-player-kills defaults to true, so unless configured otherwise, deaths without a
        // player killer get nothing extra.
        if (killer == null && tab.soloGiocatori) {
            plugin.tempi.fine("morte", t);
            return;
        }

        // Factors come from the category's multipliers scaled by level. A result of 0 means there
        // is nothing to apply.
        Statistiche.Categoria cat = plugin.statistiche.categoria(mob, plugin.statistiche.daSpawner(mob));
        double drop = Regole.aggiunta(2F, (float) cat.m(Statistiche.Voce.DROP), 0F, liv, maxLivello);
        double es = Regole.aggiunta(3F, (float) cat.m(Statistiche.Voce.ESPERIENZA), 0F, liv, maxLivello);
        // Mobs that hold an inventory never have their drops multiplied.
        boolean premiDrop = drop != 0 && !(mob instanceof InventoryHolder);
        boolean premiEs = es != 0 && e.getDroppedExp() > 0;
        boolean premiArmi = tab.armiTipi.contains(mob.getType()) && !Statistiche.cucciolo(mob);
        // Il limite si conta solo per le uccisioni di un giocatore che darebbero qualcosa.
        boolean limitato = killer != null && (premiDrop || premiEs || premiArmi || Impostazioni.Regola.ostile(mob))
                && limite(mob, killer);
        if (!limitato) {
            if (premiDrop)
                moltiplica(mob, e.getDrops(), drop, tab.testeMoltiplicate);
            if (premiEs)
                e.setDroppedExp(Regole.esperienza(e.getDroppedExp(), es));
        }
        // Gli oggetti in più cadono solo se lo ha ucciso un giocatore, e non per caduta nel vuoto.
        if (killer != null && !limitato && e.getDamageSource().getDamageType() != DamageType.OUT_OF_WORLD) {
            if (Impostazioni.Regola.ostile(mob))
                extra(liv, e.getDrops());
            if (premiArmi)
                tabella(e.getDrops());
        }
        plugin.tempi.fine("morte", t);
    }

    /**
     * Moltiplica le prede, tranne ciò che il mostro aveva addosso e, se non
     * richiesto, le teste.
     */
    private static void moltiplica(Mob m, List<ItemStack> prede, double fattore, boolean teste) {
        // Items the mob surely drops from its equipment are left at their original amount.
        List<ItemStack> addosso = raccolti(m);
        for (ItemStack p : prede) {
            boolean indossato = false;
            // Each matching worn item is removed after use, so two equal drops with one equal worn
            // item mean the first is skipped and the second is multiplied.
            for (Iterator<ItemStack> it = addosso.iterator(); it.hasNext();) {
                if (it.next().equals(p)) {
                    indossato = true;
                    it.remove();
                    break;
                }
            }
            if (indossato)
                continue;
            // Heads and skulls are recognised by name suffix and are left unchanged unless
            // multiply-heads is set.
            String nome = p.getType().name();
            if (!teste && (nome.endsWith("_HEAD") || nome.endsWith("_SKULL")))
                continue;
            // The new amount also depends on the item's maximum stack size, which is passed to
            // Regole.dropMoltiplicato.
            p.setAmount(Regole.dropMoltiplicato(p.getAmount(), fattore, p.getMaxStackSize()));
        }
    }

    /**
     * L'equipaggiamento che il mostro fa cadere di sicuro, cioè con chance di
     * drop almeno 1.
     */
    static List<ItemStack> raccolti(Mob m) {
        List<ItemStack> addosso = new ArrayList<>();
        EntityEquipment eq = m.getEquipment();
        if (eq == null)
            return addosso;
        // Slots the mob cannot use, slots with a drop chance below 1, and any slot whose query
        // throws IllegalArgumentException are skipped.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            try {
                if (!m.canUseEquipmentSlot(slot) || eq.getDropChance(slot) < 1f)
                    continue;
                ItemStack st = eq.getItem(slot);
                if (!st.getType().isAir())
                    addosso.add(st);
            } catch (IllegalArgumentException ignora) {}
        }
        return addosso;
    }

    private void extra(int livello, List<ItemStack> prede) {
        // Each entry rolls on its own, so several extras can drop from one death; entries above
        // the mob's level are skipped.
        for (Extra x : plugin.cfg.bottino.extra) {
            if (livello < x.livelloMinimo() || caso() >= x.probabilita())
                continue;
            // Uniform over da..a inclusive: for 2-5 this is 2 + nextInt(4), giving 2 to 5.
            // Tabelle.quanti guarantees the bound is at least 1.
            int quanti = x.da() + ThreadLocalRandom.current().nextInt(x.a() - x.da() + 1);
            // The amount is capped at one stack: 12 items whose maximum stack is 1 become a single
            // item.
            prede.add(new ItemStack(x.oggetto(), Math.min(quanti, x.oggetto().getMaxStackSize())));
        }
    }

    /**
     * Works like equipaggia but adds items to the drop list, with separate caps and chance. The
     * caps are checked before the roll, and a fresh list is built each time instead of the reused
     * mazzo.
     */
    private void tabella(List<ItemStack> prede) {
        Tabelle t = plugin.cfg.bottino;
        List<Material> tutte = new ArrayList<>(t.armature);
        tutte.addAll(t.armi);
        Collections.shuffle(tutte);
        int armatureDate = 0;
        int armiDate = 0;
        for (Material mat : tutte) {
            boolean armatura = t.armature.contains(mat);
            if (armatura ? armatureDate >= t.maxArmatureDrop : armiDate >= t.maxArmiDrop)
                continue;
            if (caso() >= t.probabilitaDrop)
                continue;
            prede.add(new ItemStack(mat));
            if (armatura) {
                armatureDate++;
            } else {
                armiDate++;
            }
        }
    }

    // =====================================================================
    // Il limite delle uccisioni
    // =====================================================================

    /**
     * True se nell'area si è già raggiunto il limite di uccisioni di questo tipo,
     * e allora il giocatore viene avvisato; altrimenti questa uccisione si conta.
     */
    private boolean limite(Mob m, Player killer) {
        Tabelle t = plugin.cfg.bottino;
        // When disabled, nothing is recorded and the kill is never limited.
        if (t.limiteUccisioni <= 0)
            return false;
        long now = System.currentTimeMillis();
        // The sweep also runs when the clock has gone backwards, so old timestamps are not kept
        // indefinitely.
        if (now - ultimaPulizia >= PULIZIA_MS || now < ultimaPulizia) {
            ultimaPulizia = now;
            pulisci(uccisioni, now, t.limiteMillis);
            // Warning times older than 30 seconds, or in the future, are dropped.
            avvisati.values().removeIf(v -> now - v > PULIZIA_MS || now < v);
        }
        String mondo = m.getWorld().getName();
        EntityType tipo = m.getType();
        // Chunk coordinates come from block coordinates shifted right by 4; for example x=-1.5
        // gives block -2 and chunk -1.
        int cx = Location.locToBlock(m.getX()) >> 4;
        int cz = Location.locToBlock(m.getZ()) >> 4;
        // Map.of() lets a lookup for an unseen world go ahead without creating empty maps.
        Map<Long, ArrayDeque<Long>> perChunk = uccisioni.getOrDefault(mondo, Map.of()).get(tipo);
        int recenti = 0;
        if (perChunk != null) {
            for (int dx = -t.limiteRaggio; dx <= t.limiteRaggio; dx++) {
                for (int dz = -t.limiteRaggio; dz <= t.limiteRaggio; dz++) {
                    Long chiave = chunk(cx + dx, cz + dz);
                    ArrayDeque<Long> coda = perChunk.get(chiave);
                    if (coda == null)
                        continue;
                    // Queues hold times in order, so expired kills are trimmed from the head of
                    // each visited queue.
                    while (!coda.isEmpty() && now - coda.peekFirst() >= t.limiteMillis)
                        coda.pollFirst();
                    if (coda.isEmpty())
                        perChunk.remove(chiave);
                    else
                        recenti += coda.size();
                }
            }
        }
        // Below the limit, the kill is recorded in the mob's own chunk only. With a limit of 10
        // and 9 recent kills in the area, this kill is the 10th counted and the next one is
        // limited. Limited kills are not recorded.
        if (recenti < t.limiteUccisioni) {
            uccisioni.computeIfAbsent(mondo, k -> new EnumMap<>(EntityType.class))
                    .computeIfAbsent(tipo, k -> new HashMap<>())
                    .computeIfAbsent(chunk(cx, cz), k -> new ArrayDeque<>()).addLast(now);
            return false;
        }
        // A player is warned at most once per 30 seconds, and never if the translated message is
        // empty.
        Long ultimo = avvisati.get(killer.getUniqueId());
        String msg = Lang.t(killer, "loot.limit");
        if (!msg.isEmpty() && (ultimo == null || now - ultimo > PULIZIA_MS)) {
            avvisati.put(killer.getUniqueId(), now);
            killer.sendMessage(Lang.colori(msg));
        }
        return true;
    }

    /**
     * Le uccisioni per mondo, per tipo e per chunk, con l'ora di ciascuna in
     * coda. I contatori vuoti si tolgono.
     */
    private final Map<String, Map<EntityType, Map<Long, ArrayDeque<Long>>>> uccisioni = new HashMap<>();
    /**
     * Starts at 0, so the first call to limite always sweeps.
     */
    private long ultimaPulizia;
    /** Quando ogni giocatore è stato avvisato del limite, per non ripeterlo a ogni uccisione. */
    private final Map<UUID, Long> avvisati = new HashMap<>();
    /** Ogni quanto si tolgono le uccisioni scadute, e per quanto non si ripete un avviso. */
    static final long PULIZIA_MS = 30_000;
    /** La lista riusata da {@link #equipaggia}. */
    private final List<Material> mazzo = new ArrayList<>();

    /** Le coordinate del chunk in un numero solo. */
    static long chunk(int x, int z) {
        // x fills the high 32 bits and z the low 32 bits. The mask stops a negative z from
        // overwriting x, so (1,-1) becomes 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }


    /**
     * Toglie le code scadute e i contatori ormai vuoti. Basta guardare l'ultima
     * uccisione di ogni coda, perché vi entrano in ordine di tempo.
     */
    static <M, T> void pulisci(Map<M, Map<T, Map<Long, ArrayDeque<Long>>>> uccisioni, long now, long scadenza) {
        // Explicit iterators let empty chunk and type maps be removed during the walk.
        for (Iterator<Map<T, Map<Long, ArrayDeque<Long>>>> ti = uccisioni.values().iterator(); ti.hasNext();) {
            Map<T, Map<Long, ArrayDeque<Long>>> tipi = ti.next();
            for (Iterator<Map<Long, ArrayDeque<Long>>> ci = tipi.values().iterator(); ci.hasNext();) {
                Map<Long, ArrayDeque<Long>> chunk = ci.next();
                // The last entry is the newest, so if it has expired the whole queue has expired.
                chunk.values().removeIf(coda -> coda.isEmpty() || now - coda.peekLast() >= scadenza);
                if (chunk.isEmpty())
                    ci.remove();
            }
            if (tipi.isEmpty())
                ti.remove();
        }
    }


}
