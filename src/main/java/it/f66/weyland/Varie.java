/*
 * Listens to three Bukkit events about mobs. It adds level-based damage to ranged hits by mobs,
 * takes health from configured mob types that catch fire on their own in the Overworld without a
 * helmet, and puts the mob's nameplate into player death messages in place of its type name. Every
 * handler reads settings through the plugin at event time, so a reload takes effect at once. Every
 * handler also skips mobs that plugin.livelli marks as excluded; the damage and death handlers
 * also skip mobs without a level.
 */
package it.f66.weyland;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.TranslationArgument;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Guardian;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustByBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.EntityEquipment;

/** Piccole cose che non meritano una classe da sole. */
final class Varie implements Listener {
    /**
     * Shared plugin instance, used to reach cfg, livelli, statistiche and targhette on each event.
     */
    private final Weyland plugin;

    Varie(Weyland plugin) {
        this.plugin = plugin;
    }

    /** Aggiunge danno ai colpi a distanza dei mob (proiettili e raggio dei guardiani), secondo il loro livello. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDanno(EntityDamageByEntityEvent evento) {
        Entity origine = evento.getDamager();
        // Only two cases set an attacker: a projectile whose shooter is a Mob, or a guardian
        // dealing MAGIC damage. Every other hit leaves it null and returns below.
        Mob aggressore = null;
        if (origine instanceof Projectile proiettile
            && proiettile.getShooter() instanceof Mob tiratore) {
            aggressore = tiratore;
        } else if (origine instanceof Guardian guardiano
                   && evento.getCause() == EntityDamageEvent.DamageCause.MAGIC) {
            aggressore = guardiano;
        }
        if (aggressore == null || plugin.livelli.escluso(aggressore)
            || !plugin.statistiche.haLivello(aggressore)) {
            return;
        }
        // The mob's multiplier for the DISTANZA entry, passed with the current damage, a zero, the
        // mob's level and the configured maximum level to compute the added damage.
        double fattore = plugin.statistiche.moltiplicatore(aggressore, Statistiche.Voce.DISTANZA);
        double extra = Regole.aggiunta((float) evento.getDamage(), (float) fattore, 0,
            plugin.statistiche.livello(aggressore), plugin.cfg.livelloMassimo);
        // A zero result leaves the event's damage untouched instead of rewriting it.
        if (extra != 0) {
            evento.setDamage(evento.getDamage() + extra);
        }
    }

    /** Il sole: i tipi configurati che prendono fuoco nell'Overworld senza elmo perdono vita. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSole(EntityCombustEvent evento) {
        Impostazioni cfg = plugin.cfg;
        // A value of zero or less turns the feature off; a positive value is the health removed on
        // each spontaneous ignition.
        if (cfg.sole <= 0.0) return;
        // Solo la combustione spontanea, non quella causata da blocchi o entità.
        if (evento instanceof EntityCombustByBlockEvent
            || evento instanceof EntityCombustByEntityEvent) {
            return;
        }
        if (!(evento.getEntity() instanceof Mob mob) || !cfg.soleTipi.contains(mob.getType())) {
            return;
        }
        // Only worlds with the NORMAL environment count, so Nether and End fires are ignored.
        if (mob.getWorld().getEnvironment() != World.Environment.NORMAL
            || plugin.livelli.escluso(mob)) {
            return;
        }
        EntityEquipment allestimento = mob.getEquipment();
        // A mob with no equipment object counts as bareheaded; any helmet that is not air protects
        // it.
        if (allestimento != null && !allestimento.getHelmet().getType().isAir()) return;
        // A mob that is already dead is skipped so its health is not set again.
        if (mob.getHealth() <= 0) return;
        // Clamped at zero, so health 3 with a setting of 5 gives 0 rather than -2.
        mob.setHealth(Math.max(0, mob.getHealth() - cfg.sole));
        plugin.targhette.aggiorna(mob);
    }

    /** Messaggio di morte: la targhetta al posto del nome del tipo. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMorte(PlayerDeathEvent evento) {
        if (!plugin.cfg.messaggiMorte) return;
        Component messaggio = evento.deathMessage();
        // Only a translatable message has arguments that can be swapped; plain text messages are
        // left as they are.
        if (!(messaggio instanceof TranslatableComponent traduzione)) return;
        // The causing entity must be a mob with no custom name that is not excluded and has a
        // level.
        if (!(evento.getDamageSource().getCausingEntity() instanceof Mob mob)
            || mob.customName() != null || plugin.livelli.escluso(mob)
            || !plugin.statistiche.haLivello(mob)) {
            return;
        }
        // Translation key of the mob's type, compared with each argument's key to find the type
        // name.
        String nomePredefinito = mob.getType().translationKey();
        // Solo il primo argomento col nome del tipo diventa la targhetta;
        // gli altri (per esempio l'oggetto dell'uccisione) restano come sono.
        List<ComponentLike> argomenti = new ArrayList<>();
        boolean trovato = false;
        for (TranslationArgument argomento : traduzione.arguments()) {
            if (!trovato && argomento.value() instanceof TranslatableComponent uno
                && uno.key().equals(nomePredefinito)) {
                argomenti.add(plugin.statistiche.targhetta(mob, true));
                trovato = true;
            } else {
                argomenti.add(argomento);
            }
        }
        // If no argument matched, the original message stays; otherwise a copy with the new
        // argument list replaces it.
        if (trovato) evento.deathMessage(traduzione.arguments(argomenti));
    }
}
