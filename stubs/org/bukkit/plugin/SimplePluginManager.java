// Stand-in for Paper's API: the plugin manager of the stand-in server.
package org.bukkit.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class SimplePluginManager implements PluginManager {
    private record Registrazione(Class<? extends Event> evento, Listener listener, EventPriority priorita,
            EventExecutor esecutore, Plugin plugin, boolean ignoraAnnullati) {}

    private final Server server;
    private final File cartella;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registrazione> registrate = new ArrayList<>();
    private final Map<String, PluginCommand> comandi = new LinkedHashMap<>();

    /** Plugins get their data folder in the given folder, under their name. */
    public SimplePluginManager(Server server, File pluginsFolder) {
        this.server = server;
        this.cartella = pluginsFolder;
    }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    /** Loads a plugin jar, or a folder laid out like one, as a server does: plugin.yml first. */
    @Override
    public Plugin loadPlugin(File file) throws InvalidPluginException {
        Plugin plugin = JavaPluginLoader.loadPlugin(server, file, cartella);
        plugins.put(plugin.getName(), plugin);
        // The commands of plugin.yml, by name and by alias; the first plugin to claim a word keeps it.
        ((PluginDescriptionFile) plugin.getPluginMeta()).getCommandAliases().forEach((nome, alias) -> {
            PluginCommand comando = new PluginCommand(nome, alias, plugin);
            comandi.putIfAbsent(nome.toLowerCase(Locale.ROOT), comando);
            for (String a : alias) comandi.putIfAbsent(a.toLowerCase(Locale.ROOT), comando);
        });
        return plugin;
    }

    /** A plugin command by name or alias, or null. */
    public PluginCommand getCommand(String name) { return comandi.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public void enablePlugin(Plugin plugin) { JavaPluginLoader.enablePlugin(plugin, true); }

    /** Drops the plugin's handlers and tasks, then calls onDisable. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        // Cleanup precedes onDisable here; Bukkit calls onDisable first, then cancels tasks and
        // handlers.
        registrate.removeIf(r -> r.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
        JavaPluginLoader.enablePlugin(plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // Bukkit throws IllegalPluginAccessException if the plugin is disabled; this stub accepts
        // the registration.
        registrate.add(new Registrazione(event, listener, priority, executor, plugin, ignoreCancelled));
        // Stable sort: within a priority, handlers run in the order they were registered.
        registrate.sort(Comparator.comparing(Registrazione::priorita));
    }

    /** Every handler whose event class the event is an instance of, from LOWEST to MONITOR. */
    @Override
    public void callEvent(Event event) {
        // No thread check; Bukkit throws IllegalStateException for an event called on the wrong
        // thread.
        for (Registrazione r : new ArrayList<>(registrate)) {
            if (!r.evento().isInstance(event)) continue;
            if (r.ignoraAnnullati() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.esecutore().execute(r.listener(), event);
            } catch (Throwable t) {
                r.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                    + event.getClass().getSimpleName() + " to " + r.plugin().getName(),
                    t.getCause() != null ? t.getCause() : t);
            }
        }
    }
}
