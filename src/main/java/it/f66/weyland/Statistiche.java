package it.f66.weyland;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Le sfide: quanto rendono duri i mostri, e la targhetta che lo racconta. */
final class Statistiche {

    /** Tutto ciò che si moltiplica a seconda del livello. Le ultime tre non sono attributi. */
    enum Voce {
        VITA("health", Attribute.MAX_HEALTH, 0),
        VELOCITA("speed", Attribute.MOVEMENT_SPEED, 0),
        DANNO("damage", Attribute.ATTACK_DAMAGE, 0),
        /**
         * The number is the fixed base used by Regole.aggiunta instead of the attribute's own base
         * value.
         */
        ARMATURA("armor", Attribute.ARMOR, 30),
        ROBUSTEZZA("toughness", Attribute.ARMOR_TOUGHNESS, 50),
        CONTRACCOLPO("knockback", Attribute.ATTACK_KNOCKBACK, 5),
        RESISTENZA("knockback-resistance", Attribute.KNOCKBACK_RESISTANCE, 1),
        INSEGUIMENTO("follow-range", Attribute.FOLLOW_RANGE, 0),
        VOLO("flying-speed", Attribute.FLYING_SPEED, 0),
        RINFORZI("zombie-reinforcements", Attribute.SPAWN_REINFORCEMENTS, 1),
        DISTANZA("ranged-damage", null, 0),
        /** Non è un attributo: moltiplica il bottino. */
        DROP("drop", null, 0),
        /** Non è un attributo: moltiplica l'esperienza. */
        ESPERIENZA("experience", null, 0);

        final String chiave;
        final Attribute attributo;
        /** Se positivo, la base dell'aggiunta al posto del valore base; 0 usa il valore base. */
        final float massimo;
        Voce(String chiave, Attribute a, float massimo) {
            this.chiave = chiave;
            this.attributo = a;
            this.massimo = massimo;
        }

        /** Le voci da cui si tolgono i bonus vanilla prima di aggiungere il nostro modificatore. */
        boolean bonusVanilla() {
            return this == VITA || this == RESISTENZA || this == INSEGUIMENTO || this == RINFORZI;
        }

        /** I soli che hanno un attributo da ritoccare. */
        static final Voce[] ATTRIBUTI = Arrays.stream(values()).filter(v -> v.attributo != null)
                .toArray(Voce[]::new);
    }

    /** La sfida di un mostro, già risolta con i suoi ritocchi fatti. */
    record Categoria(String sfida, Map<Voce, Double> moltiplicatori, boolean ridotta, boolean soloVicino,
            boolean spawner) {
        double m(Voce voce) {
            return moltiplicatori.getOrDefault(voce, 0.0);
        }
    }

    /** I modificatori che il vanilla mette allo spawn, tolti prima di aggiungere i nostri. */
    private static final NamespacedKey[] BONUS_VANILLA = {
            NamespacedKey.minecraft("random_spawn_bonus"),
            NamespacedKey.minecraft("zombie_random_spawn_bonus"),
            NamespacedKey.minecraft("leader_zombie_bonus"),
    };

    /** Legge i codici colore con '&' e quelli esadecimali. */
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.builder().character('&').hexColors().build();


    private final Weyland plugin;
    /** Il livello del mostro, salvato nel mostro: lo legge la targhetta e lo rilegge il riavvio. */
    final NamespacedKey livello;
    /** Segna i mostri nati da uno spawner. */
    private final NamespacedKey spawnerKey;
    /** Segna chi è nato cucciolo, anche dopo che è cresciuto. */
    private final NamespacedKey cuccioloKey;
    /** Il modificatore di vita della tregua. */
    private final NamespacedKey treguaKey;
    private final Map<Voce, NamespacedKey> chiavi = new EnumMap<>(Voce.class);

    Statistiche(Weyland plugin) {
        this.plugin = plugin;
        livello = new NamespacedKey(plugin, "livello");
        spawnerKey = new NamespacedKey(plugin, "spawner");
        cuccioloKey = new NamespacedKey(plugin, "cucciolo");
        treguaKey = new NamespacedKey(plugin, "tregua");
        for (Voce v : Voce.values()) {
            if (v.attributo != null) {
                // The modifier key takes the attribute name under the plugin's namespace, so each
                // attribute has its own key that can be removed again.
                chiavi.put(v, new NamespacedKey(plugin, v.attributo.getKey().getKey()));
            }
        }
    }

    private NamespacedKey chiaveDi(Voce v) {
        return chiavi.get(v);
    }

    boolean haLivello(Mob mob) {
        return mob.getPersistentDataContainer().has(livello, PersistentDataType.INTEGER);
    }

    /** Il livello salvato, o -1 se non c'è. */
    int livello(Mob mob) {
        Integer l = mob.getPersistentDataContainer().get(livello, PersistentDataType.INTEGER);
        return l == null ? -1 : l;
    }

    /** Se il mostro porta il segno dello spawner. */
    boolean daSpawner(Mob mob) {
        return mob.getPersistentDataContainer().has(spawnerKey, PersistentDataType.BYTE);
    }

    /**
     * La categoria del mostro: dalla cache se c'è, altrimenti calcolata e ricordata.
     */
    Categoria categoria(Mob mob, boolean spawner) {
        Impostazioni cfg = plugin.cfg;
        // The baby mark counts, so a mob born as a baby stays in its category after growing up.
        boolean cucciolo = cuccioloAlLivello(mob, cuccioloKey);
        int indice = Impostazioni.Categorie.indice(mob.getType(), cucciolo, spawner);
        // L'indice dipende solo dal tipo, dall'essere cucciolo e dallo spawner.
        Categoria cella = cfg.categorie.cerca(indice);
        if (cella != null) {
            return cella;
        }
        String sfida = "normal";
        if (cfg.bronzo.vale(mob, cucciolo)) {
            sfida = "bronze";
        }
        // Order sets priority: vanilla beats bronze, and the spawner beats both.
        if (cfg.vanilla.vale(mob, cucciolo)) {
            sfida = "vanilla";
        }
        if (spawner) {
            sfida = cfg.sfidaSpawner;
        }
        Map<Voce, Double> c = new EnumMap<>(Voce.class);
        // Per-type tweaks override the challenge values entry by entry.
        c.putAll(cfg.sfide.getOrDefault(sfida, Map.of()));
        Map<Voce, Double> ritocco = cfg.ritocchi.get(mob.getType());
        if (ritocco != null) {
            c.putAll(ritocco);
        }
        Categoria risultato = new Categoria(sfida, Collections.unmodifiableMap(c),
                cfg.targhettaRidotta.vale(mob, cucciolo), cfg.soloVicino.vale(mob, cucciolo),
                spawner);
        cfg.categorie.ricorda(indice, risultato);
        return risultato;
    }

    /** Vero se il mostro è ora un cucciolo. */
    static boolean cucciolo(Mob mob) {
        return mob instanceof Ageable a && !a.isAdult();
    }

    /** Cucciolo se lo è ora o se ne porta il segno. */
    static boolean cuccioloAlLivello(Mob mob, NamespacedKey chiave) {
        return mob.getPersistentDataContainer().has(chiave, PersistentDataType.BYTE)
                || cucciolo(mob);
    }

    /** Scrive il livello e i segni di provenienza, poi applica le statistiche. */
    void applica(Mob mob, int livello, boolean dalSpawner) {
        PersistentDataContainer dati = mob.getPersistentDataContainer();
        if (dalSpawner) {
            dati.set(spawnerKey, PersistentDataType.BYTE, (byte) 1);
        } else {
            dati.remove(spawnerKey);
        }
        // The baby mark is written only here, from the current state, before categoria reads it.
        if (cucciolo(mob)) {
            dati.set(cuccioloKey, PersistentDataType.BYTE, (byte) 1);
        } else {
            dati.remove(cuccioloKey);
        }
        // The level is saved before the modifiers, since categoria and the nameplate read the
        // container.
        dati.set(this.livello, PersistentDataType.INTEGER, livello);
        imposta(mob, livello, categoria(mob, dalSpawner), true);
    }

    /** Riscrive solo il numero e moltiplica da capo, senza toccare il segno dello spawner. */
    void rilivella(Mob mob, int nuovoLivello) {
        mob.getPersistentDataContainer().set(this.livello, PersistentDataType.INTEGER, nuovoLivello);
        // Rereading the spawner mark keeps the category the mob had at spawn.
        imposta(mob, nuovoLivello, categoria(mob, daSpawner(mob)), false);
        plugin.targhette.aggiorna(mob);
    }

    /** Aggiunge a ogni attributo il modificatore del livello, poi sistema la vita. */
    private void imposta(Mob mob, int level, Categoria cat, boolean riempi) {
        AttributeInstance atMax = mob.getAttribute(Attribute.MAX_HEALTH);
        // Alla prima applicazione la vita si riempie; al rilivellamento se ne conserva la parte.
        double parteViva = riempi ? 1 : parteDiVita(mob, atMax);
        int lMax = plugin.cfg.livelloMassimo;
        for (Voce v : Voce.ATTRIBUTI) {
            boolean vita = v == Voce.VITA;
            AttributeInstance a = vita ? atMax : mob.getAttribute(v.attributo);
            if (a == null) {
                continue;
            }
            // The old modifier is always removed first, so reapplying never stacks and a zero
            // addition leaves none.
            a.removeModifier(chiaveDi(v));
            // Removal happens before this check, so a mob that doesn't qualify loses any old
            // reinforcements modifier.
            if (v == Voce.RINFORZI && (!(mob instanceof Zombie)
                    || mob.getType() == EntityType.ZOMBIFIED_PIGLIN)) {
                continue; // i rinforzi valgono solo per gli zombi, non per i piglin zombificati
            }
            double aggiunta = Regole.aggiunta((float) a.getBaseValue(),
                    (float) cat.m(v), v.massimo, level, lMax);
            if (aggiunta == 0) {
                continue;
            }
            // Vanilla bonuses are dropped only when a modifier of ours replaces them.
            if (v.bonusVanilla()) {
                for (NamespacedKey bonus : BONUS_VANILLA) {
                    a.removeModifier(bonus);
                }
            }
            a.addModifier(new AttributeModifier(chiaveDi(v),
                    aggiunta, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.ANY));
        }
        vita(mob, atMax, parteViva);
    }

    /** Applica o toglie la riduzione di vita della tregua, conservando la parte di vita. */
    void vitaTregua(Mob mob, double fattore) {
        AttributeInstance atMax = mob.getAttribute(Attribute.MAX_HEALTH);
        if (atMax == null) {
            return;
        }
        double parteViva = parteDiVita(mob, atMax);
        atMax.removeModifier(treguaKey);
        // A factor of 0, 1 or more means no reduction: removing the old modifier is enough.
        // MULTIPLY_SCALAR_1 with 0.6 - 1 = -0.4 brings the maximum to 60%.
        if (fattore > 0 && fattore < 1) {
            // Riduce la vita massima al fattore dato.
            atMax.addModifier(new AttributeModifier(treguaKey, fattore - 1,
                    AttributeModifier.Operation.MULTIPLY_SCALAR_1, EquipmentSlotGroup.ANY));
        }
        vita(mob, atMax, parteViva);
    }

    /** La parte viva prima che si muova il tetto; un tetto a zero o assente vale 1. */
    private static double parteDiVita(Mob mob, AttributeInstance atMax) {
        return atMax == null || atMax.getValue() <= 0d ? 1d
                : Math.max(0d, Math.min(1d, mob.getHealth() / atMax.getValue()));
    }

    /** Reimposta la vita come parte della vita massima, mai sotto 1 se il tetto lo consente. */
    private static void vita(Mob mob, AttributeInstance atMax, double parteViva) {
        if (atMax == null || mob.isDead() || mob.getHealth() <= 0) {
            return; // non si rianima un mostro morto
        }
        mob.setHealth(vitaNuova(atMax.getValue(), parteViva));
    }

    static double vitaNuova(double vitaMax, double parteViva) {
        // With maximum 20 and fraction 0.01 the result is 1, not 0.2; with maximum 0.5 it stays
        // 0.5.
        return Math.min(vitaMax, Math.max(Math.min(1d, vitaMax), vitaMax * parteViva));
    }

    /** Toglie da ogni attributo il modificatore con la chiave dell'attributo stesso. */
    void togliModificatoriLm(Mob mob) {
        for (Voce v : Voce.ATTRIBUTI) {
            AttributeInstance a = mob.getAttribute(v.attributo);
            if (a != null) {
                // This removes modifiers keyed by the bare attribute key, not the plugin keys that
                // imposta uses.
                a.removeModifier(v.attributo.getKey());
            }
        }
    }

    /** Il moltiplicatore della voce per la categoria del mostro. */
    double moltiplicatore(Mob mob, Voce voce) {
        return categoria(mob, daSpawner(mob)).m(voce);
    }

    Component targhetta(Mob mob, boolean morte) {
        return componi(firma(mob, morte));
    }

    /** Quanto serve a comporre la targhetta. */
    record Firma(String testo, Component nomeProprio, String prefisso, EntityType tipo) {}

    /** La firma della targhetta di un mostro: testo, nome proprio, prefisso e tipo. */
    Firma firma(Mob mob, boolean morte) {
        Categoria cat = categoria(mob, daSpawner(mob));
        // The spawner prefix is read with no sender.
        return new Firma(grezzo(mob, morte, cat), mob.customName(),
                cat.spawner() ? Lang.t(null, "nameplate.spawner") : null, mob.getType());
    }

    /** Compone una firma in Adventure: il nome del mob finisce intero nel rendering. */
    static Component componi(Firma f) {
        String s = f.testo();
        // Only the first %displayname% becomes the name; any later one stays as plain text.
        int at = s.indexOf("%displayname%");
        if (at < 0) {
            return LEGACY.deserialize(s);
        }
        // Il nome entra come componente a parte, così tiene il suo colore.
        TextComponent.Builder c = Component.text();
        c.append(LEGACY.deserialize(s.substring(0, at)));
        c.append(nome(f));
        c.append(LEGACY.deserialize(s.substring(at + "%displayname%".length())));
        return c.build();
    }

    /**
     * Il testo della targhetta, col formato scelto dalla categoria e dal fatto che sia di morte.
     */
    private String grezzo(Mob mob, boolean morte, Categoria cat) {
        Impostazioni cfg = plugin.cfg;
        String stampo = morte
                ? (cat.ridotta() ? cfg.morteRidotta : cfg.morteNormale)
                : (cat.ridotta() ? cfg.formatoRidotto : cfg.formatoNormale);
        // A mob with no saved level shows 0.
        int lvl = Math.max(0, livello(mob));
        AttributeInstance atMax = mob.getAttribute(Attribute.MAX_HEALTH);
        return stampo
                .replace("%tiered%",
                        Regole.coloreLivello(lvl, cfg.intervalliLivello, cfg.coloriLivello, cfg.coloreLivelloAltro))
                .replace("%mob-lvl%", Integer.toString(lvl))
                .replace("%health-indicator-color%",
                        Regole.coloreVita(mob.getHealth(), cfg.coloriVita, cfg.coloreVitaAltro))
                .replace("%entity-health-rounded%", Integer.toString(Regole.vitaScritta(mob.getHealth())))
                .replace("%entity-max-health-rounded%",
                        Integer.toString(atMax == null ? 0 : (int) Math.floor(atMax.getValue())))
                .replace("%heart-symbol%", "❤");
    }

    /** Il nome proprio del mob, altrimenti quello tradotto del tipo, col prefisso se c'è. */
    private static Component nome(Firma f) {
        Component proprio = f.nomeProprio();
        if (proprio != null) {
            return proprio; // il colore e gli accenti che si sono scelti, intatti
        }
        TranslatableComponent vanilla = Component.translatable(f.tipo().translationKey());
        return f.prefisso() != null ? Component.text(f.prefisso()).append(vanilla) : vanilla;
    }

    /** Le righe di informazione sul mostro indicato. */
    List<Component> descrivi(CommandSender sender, Mob mob) {
        List<Component> righe = new ArrayList<>();
        String tipo = mob.getType().name().toLowerCase(Locale.ROOT);
        if (plugin.livelli.escluso(mob)) {
            righe.add(Lang.c(sender, "info.excluded", "type", tipo));
            return righe;
        }
        int lvl = livello(mob);
        Categoria cat = categoria(mob, daSpawner(mob));
        righe.add(Lang.c(sender, "info.head",
                "type", tipo,
                "level", lvl < 0 ? Lang.t(sender, "info.no-level") : lvl,
                "challenge", cat.sfida(),
                "spawner", cat.spawner() ? Lang.t(sender, "info.from-spawner") : "",
                "baby", cucciolo(mob) ? Lang.t(sender, "info.baby") : ""));
        righe.add(Lang.c(sender, "info.origin", "origin",
                plugin.livelli.origine(sender, mob.getLocation())));
        AttributeInstance vitaMax = mob.getAttribute(Attribute.MAX_HEALTH);
        AttributeInstance danno = mob.getAttribute(Attribute.ATTACK_DAMAGE);
        AttributeInstance velocita = mob.getAttribute(Attribute.MOVEMENT_SPEED);
        AttributeInstance armatura = mob.getAttribute(Attribute.ARMOR);
        righe.add(Lang.c(sender, "info.stats",
                "health", String.format(Locale.ROOT, "%.1f", mob.getHealth()),
                "max", String.format(Locale.ROOT, "%.1f", vitaMax == null ? 0 : vitaMax.getValue()),
                "damage", danno == null ? "-" : String.format(Locale.ROOT, "%.2f", danno.getValue()),
                "speed", velocita == null ? "-" : String.format(Locale.ROOT, "%.3f", velocita.getValue()),
                "armor", armatura == null ? "-" : String.format(Locale.ROOT, "%.1f", armatura.getValue())));
        Byte livelloTregua = mob.getPersistentDataContainer().get(
                plugin.tregua.indebolito, PersistentDataType.BYTE);
        if (livelloTregua != null) {
            righe.add(Lang.c(sender, "info.truce", "level", livelloTregua));
        }
        return righe;
    }

}
