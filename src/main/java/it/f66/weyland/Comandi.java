/*
 * Handles the plugin's command and its tab completion. onCommand turns the first argument into a
 * canonical subcommand key through voce. While plugin.fermo is set it refuses every subcommand
 * except reload; otherwise it dispatches to info, tregua, evoca, tempi or an inline config reload.
 * Each handler reads or changes state held on the shared Weyland instance (cfg, tregua,
 * statistiche, livelli, tempi, budget) and replies through Lang messages looked up for the sender.
 * Tab completion uses the same voce mapping for the first argument, then offers player names,
 * truce levels, reset or mob types for the later positions.
 */
package it.f66.weyland;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * Esecutore dei sottocomandi del plugin.
 *
 * Un sottocomando si riconosce sia dalle parole fisse di PAROLE sia dalla
 * traduzione words.* della lingua corrente. Il tab completa solo nella lingua
 * di chi scrive.
 */
final class Comandi implements TabExecutor {

    /** Parole sempre accettate per ogni sottocomando, oltre alla traduzione. */
    private static final Map<String, List<String>> PAROLE = Map.of(
            "info", List.of("info"),
            "truce", List.of("truce", "tregua"),
            "summon", List.of("summon", "evoca"),
            "timings", List.of("timings", "tempi"),
            "reload", List.of("reload", "ricarica"),
            "reset", List.of("reset", "azzera"));
    /** Voci offerte nel tab, nella forma canonica. */
    private static final List<String> VOCI = List.of("info", "truce", "summon",
            "timings", "reload");

    /**
     * Shared plugin instance; every handler reads config, truce, stats and timing state through
     * it, so the executor keeps no state of its own.
     */
    private final Weyland plugin;

    Comandi(Weyland plugin) {
        this.plugin = plugin;
    }

    /** Riconosce una parola in qualsiasi lingua; null se non è un sottocomando. */
    static String voce(String testo) {
        // Lowercasing with Locale.ROOT keeps matching independent of the server locale. Both the
        // fixed words and the translation for the null sender are compared, so "Tregua", "TRUCE"
        // and the translated word all return "truce".
        String minuscolo = testo.toLowerCase(java.util.Locale.ROOT);
        for (var entry : PAROLE.entrySet())
            if (entry.getValue().contains(minuscolo)
                    || minuscolo.equals(Lang.t(null, "words." + entry.getKey())
                            .toLowerCase(java.util.Locale.ROOT)))
                return entry.getKey();
        // Null means nothing matched; onCommand maps it to "" so it falls to the usage message.
        return null;
    }

    /**
     * Uses the sender's own language, so tab suggestions match what that user sees.
     */
    private static String parola(CommandSender sender, String chiave) {
        return Lang.t(sender, "words." + chiave);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String etichetta, String[] args) {
        // Da fermo si accetta soltanto reload.
        String voce = args.length == 0 ? "info" : voce(args[0]);
        // With no arguments the subcommand is info. The stop check uses the resolved key, so a
        // translated or Italian reload word also gets through while stopped.
        if (plugin.fermo && !"reload".equals(voce)) {
            sender.sendMessage(Lang.c(sender, "command.stopped"));
            return true;
        }
        // Null becomes "" because switching on a null String would throw; "" and the recognised
        // key "reset" both reach the usage message.
        switch (voce == null ? "" : voce) {
            case "info" -> info(sender);
            case "truce" -> tregua(sender, args);
            case "summon" -> evoca(sender, args);
            case "timings" -> tempi(sender, args);
            case "reload" -> {
                plugin.leggiConfig();
                // A non-null configRotto after re-reading holds the error text, which is shown
                // instead of the status description.
                if (plugin.configRotto != null)
                    sender.sendMessage(Lang.c(sender, "command.config-broken",
                            "error", plugin.configRotto));
                else
                    sender.sendMessage(Lang.c(sender, "command.reloaded",
                            "status", plugin.descrizione()));
            }
            default -> sender.sendMessage(Lang.c(sender, "command.usage"));
        }
        // Always true, so Bukkit never prints its own usage text; every wrong form gets a message
        // from this class instead.
        return true;
    }

    private void info(CommandSender sender) {
        // Only a player aiming at a Mob within 48 blocks gets its statistics. Other players get a
        // hint plus the status, and the console gets only the status.
        if (sender instanceof Player player && player.getTargetEntity(48, false) instanceof Mob mob) {
            for (var riga : plugin.statistiche.descrivi(sender, mob))
                sender.sendMessage(riga);
        } else if (sender instanceof Player) {
            sender.sendMessage(Lang.c(sender, "command.look-at-mob", "status", plugin.descrizione()));
        } else {
            sender.sendMessage(plugin.descrizione());
        }
    }

    /**
     * Accepted forms are truce, truce <player>, truce <player> <0-3|reset> and, for a player,
     * truce <0-3|reset>. For example, if Anna types "truce 2" and no player is named "2", args
     * becomes [truce, Anna, 2]. An online player whose name looks like a number wins over this
     * rewrite.
     */
    private void tregua(CommandSender sender, String[] args) {
        // Con un solo argomento che non è un giocatore ma reset o un numero,
        // il bersaglio è chi scrive.
        if (args.length == 2 && sender instanceof Player mittente
                && Bukkit.getPlayerExact(args[1]) == null
                && ("reset".equals(voce(args[1])) || args[1].matches("-?\\d+")))
            args = new String[] { args[0], mittente.getName(), args[1] };
        // Senza nome vale per sé, da console no (non c'è un "sé").
        Player bersaglio = args.length >= 2 ? Bukkit.getPlayerExact(args[1])
                : sender instanceof Player mittente ? mittente : null;
        // Reached for an unknown or offline name, or from the console without a name.
        if (bersaglio == null) {
            sender.sendMessage(Lang.c(sender, "command.player-not-found"));
            return;
        }
        if (args.length >= 3) {
            if ("reset".equals(voce(args[2]))) {
                plugin.tregua.azzera(bersaglio);
            } else {
                try {
                    int livello = Integer.parseInt(args[2]);
                    // Out-of-range values are rethrown as NumberFormatException so they share the
                    // parse-error message; "4" and "x" both fail, and nothing is changed.
                    if (livello < 0 || livello > 3)
                        throw new NumberFormatException();
                    plugin.tregua.imposta(bersaglio, livello);
                } catch (NumberFormatException e) {
                    sender.sendMessage(Lang.c(sender, "command.truce-level"));
                    return;
                }
            }
        }
        // The status is read after any change, so the reply reflects the new level or reset.
        Regole.Stato stato = plugin.tregua.stato(bersaglio);
        String descrizioneStato;
        if (stato.livello() > 0) {
            // Truce being disabled in config takes precedence over the inTregua check when
            // describing where the level applies.
            String dove = !plugin.cfg.tregua
                    ? "command.truce-off-config"
                    : plugin.tregua.inTregua(bersaglio)
                            ? "command.truce-valid"
                            : "command.truce-suspended";
            descrizioneStato = Lang.t(sender, "command.truce-active",
                    "level", stato.livello(),
                    "time", Regole.orologio(stato.secondi()),
                    "where", Lang.t(sender, dove));
        } else {
            descrizioneStato = Lang.t(sender, "command.truce-none");
        }
        sender.sendMessage(Lang.c(sender, "command.truce-status",
                "player", bersaglio.getName(), "state", descrizioneStato));
        // The drop-time text is empty when memoria is 0, so only the count is shown.
        sender.sendMessage(Lang.c(sender, "command.truce-memory",
                "memory", stato.memoria(), "drop",
                stato.memoria() > 0
                        ? Lang.t(sender, "command.truce-memory-drop",
                                "time", Regole.orologio(stato.secondiMemoria()))
                        : ""));
    }

    /**
     * A player spawns on top of the block aimed at within 32 blocks, centred by +0.5/+1/+0.5, or
     * at their own position. The console must give all of summon type level x y z world, so the
     * level argument is positional there.
     */
    private void evoca(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Lang.c(sender, "command.summon-usage"));
            return;
        }
        Location posto;
        if (sender instanceof Player player) {
            Block mirato = player.getTargetBlockExact(32);
            posto = mirato != null ? mirato.getLocation().add(0.5, 1, 0.5)
                    : player.getLocation();
        } else {
            // da console: summon tipo livello x y z mondo
            World mondo = args.length >= 7 ? Bukkit.getWorld(args[6]) : null;
            // Null either because fewer than 7 arguments were given or because no world has that
            // name.
            if (mondo == null) {
                sender.sendMessage(Lang.c(sender, "command.summon-console"));
                return;
            }
            try {
                posto = new Location(mondo, Double.parseDouble(args[3]), Double.parseDouble(args[4]),
                        Double.parseDouble(args[5]));
            } catch (NumberFormatException e) {
                sender.sendMessage(Lang.c(sender, "command.bad-coords"));
                return;
            }
        }
        EntityType tipo;
        try {
            // Matches the enum name in upper case, so "zombie" finds ZOMBIE.
            tipo = EntityType.valueOf(args[1].toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            sender.sendMessage(Lang.c(sender, "command.unknown-type", "type", args[1]));
            return;
        }
        // Some entity types have no class; only types whose class is a Mob subtype can be
        // summoned.
        if (tipo.getEntityClass() == null || !Mob.class.isAssignableFrom(tipo.getEntityClass())) {
            sender.sendMessage(Lang.c(sender, "command.not-a-mob", "type", args[1]));
            return;
        }

        // Null means no level was asked for, and the mob keeps whatever level spawning gave it.
        Integer livello = null;
        if (args.length >= 3) {
            try {
                // Clamped to the configured range. With a minimum of 1 and a maximum of 100, "250"
                // gives 100 and "-5" gives 1; only non-numeric text is rejected.
                livello = Math.max(plugin.cfg.livelloMinimo,
                        Math.min(plugin.cfg.livelloMassimo, Integer.parseInt(args[2])));
            } catch (NumberFormatException e) {
                sender.sendMessage(Lang.c(sender, "command.bad-level", "level", args[2]));
                return;
            }
        }

        // Lo spawn passa per gli eventi e può essere annullato; il livello
        // scelto si applica dopo, se il mob non è escluso.
        Entity creato = posto.getWorld().spawnEntity(posto, tipo, CreatureSpawnEvent.SpawnReason.COMMAND);
        // isValid is false when a listener cancelled the spawn, so no level is applied and a
        // cancellation message is sent.
        if (!creato.isValid()) { // cancellato: il mob NON c'è
            sender.sendMessage(Lang.c(sender, "command.summon-cancelled"));
            return;
        }
        // Mobs excluded by the level rules are left as spawned even when a level was given.
        if (creato instanceof Mob mob && livello != null && !plugin.livelli.escluso(mob))
            plugin.statistiche.rilivella(mob, livello);
        // The level suffix is empty when the mob ended up without a level.
        sender.sendMessage(Lang.c(sender, "command.summoned",
                "type", tipo.name().toLowerCase(java.util.Locale.ROOT),
                "level", creato instanceof Mob m && plugin.statistiche.haLivello(m)
                        ? Lang.t(sender, "command.summoned-level",
                                "level", plugin.statistiche.livello(m))
                        : ""));
    }

    private void tempi(CommandSender sender, String[] args) {
        // Reset clears the timings and stops; otherwise a warning is shown when timing is off, but
        // data already collected is still listed.
        if (args.length >= 2 && "reset".equals(voce(args[1]))) {
            plugin.tempi.azzera();
            sender.sendMessage(Lang.c(sender, "command.timings-reset"));
            return;
        }
        if (!plugin.tempi.acceso())
            sender.sendMessage(Lang.c(sender, "command.timings-off"));
        // The budget line appears only when the plugin has a budget object.
        if (plugin.budget != null)
            sender.sendMessage(Lang.c(sender, "command.budget",
                    "waiting", plugin.budget.inAttesa(),
                    "done", plugin.budget.smaltiti()));
        if (plugin.tempi.voci.isEmpty()) {
            sender.sendMessage(Lang.c(sender, "command.no-data"));
            return;
        }
        // Each report line gets the &6 colour code before colour translation.
        for (String riga : plugin.tempi.resoconto())
            sender.sendMessage(Lang.colori("&6" + riga));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String etichetta, String[] args) {
        List<String> suggerimenti = new ArrayList<>();
        // The first word is resolved in any language, so "tregua " still gets truce completions
        // even though suggestions come in the sender's language.
        String primo = args.length >= 2 ? voce(args[0]) : null;
        if (args.length == 1) {
            for (String voce : VOCI) {
                String frase = parola(sender, voce);
                // Prefix match against the typed text lowercased with Locale.ROOT.
                if (frase.startsWith(args[0].toLowerCase(java.util.Locale.ROOT)))
                    suggerimenti.add(frase);
            }
        } else if (args.length == 2 && "truce".equals(primo)) {
            for (Player player : Bukkit.getOnlinePlayers())
                suggerimenti.add(player.getName());
        } else if (args.length == 3 && "truce".equals(primo)) {
            suggerimenti.addAll(List.of("0", "1", "2", "3", parola(sender, "reset")));
        } else if (args.length == 2 && "timings".equals(primo)) {
            suggerimenti.add(parola(sender, "reset"));
        } else if (args.length == 2 && "summon".equals(primo)) {
            // Compared in upper case against enum names and suggested in lower case, the same form
            // evoca accepts through valueOf.
            String prefisso = args[1].toUpperCase(java.util.Locale.ROOT);
            for (EntityType tipo : EntityType.values())
                if (tipo.getEntityClass() != null && Mob.class.isAssignableFrom(tipo.getEntityClass())
                        && tipo.name().startsWith(prefisso))
                    suggerimenti.add(tipo.name().toLowerCase(java.util.Locale.ROOT));
        }
        // An empty list rather than null, so Bukkit offers nothing for other positions instead of
        // its default player-name completion.
        return suggerimenti;
    }
}
