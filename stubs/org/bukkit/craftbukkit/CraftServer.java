// Stand-in for Paper's server: three flat worlds, players, plugins, events, the scheduler and commands.
package org.bukkit.craftbukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;

public final class CraftServer implements Server {
    private final Logger logger = Logger.getLogger("Minecraft");
    private final SimplePluginManager pluginManager;
    private final CraftScheduler scheduler = new CraftScheduler();
    private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
    /** Everyone who ever joined, by lower-case name, so that a player who comes back is the same. */
    private final Map<String, CraftPlayer> players = new LinkedHashMap<>();
    private final CraftConsoleCommandSender console = new CraftConsoleCommandSender();
    private int currentTick;

    /** A server whose plugins keep their data under pluginsFolder; it becomes Bukkit's server. */
    public CraftServer(File pluginsFolder) {
        pluginManager = new SimplePluginManager(this, pluginsFolder);
        worlds.put("world", new CraftWorld(this, "world", World.Environment.NORMAL));
        worlds.put("world_nether", new CraftWorld(this, "world_nether", World.Environment.NETHER));
        worlds.put("world_the_end", new CraftWorld(this, "world_the_end", World.Environment.THE_END));
        Bukkit.setServer(this);
    }

    public Logger getLogger() { return logger; }

    public CraftConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public SimplePluginManager getPluginManager() { return pluginManager; }

    @Override
    public CraftScheduler getScheduler() { return scheduler; }

    /** One server tick: the tick counter goes up and the tasks due run. */
    public void tick() {
        scheduler.mainThreadHeartbeat(++currentTick);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    @Override
    public int getCurrentTick() { return currentTick; }

    @Override
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    /**
     * Case-sensitive here, unlike the server, which looks worlds up by lower-case name.
     */
    @Override
    public World getWorld(String name) { return worlds.get(name); }

    Location spawn() { return new Location(worlds.get("world"), 0.5, CraftWorld.SUOLO, 0.5); }

    /** A player joins at the spawn, or where it left, firing PlayerJoinEvent. */
    public CraftPlayer join(String name) {
        CraftPlayer p = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new CraftPlayer(this, spawn(), name));
        p.online = true;
        ((CraftWorld) p.getWorld()).aggiungi(p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public Player getPlayerExact(String name) {
        CraftPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.online ? p : null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public PluginCommand getPluginCommand(String name) { return pluginManager.getCommand(name); }

    /** Runs "label args..." (a leading slash is allowed); an error in the command is reported, as on the server. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parole = commandLine.replaceFirst("^/", "").split(" ");
        // Only plugin commands exist here; the server also runs its own and the game's commands.
        PluginCommand comando = getPluginCommand(parole[0]);
        if (comando == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return comando.execute(sender, parole[0], Arrays.copyOfRange(parole, 1, parole.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The completions of the last word of a command line, as a client asks for them. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parole = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand comando = getPluginCommand(parole[0]);
        return comando == null || parole.length < 2 ? List.of()
            : comando.tabComplete(sender, parole[0], Arrays.copyOfRange(parole, 1, parole.length));
    }

    /** Loads and enables the plugins in the given jars (or folders), in order. */
    public void loadPlugins(File... files) throws Exception {
        List<Plugin> caricati = new ArrayList<>();
        for (File f : files) caricati.add(pluginManager.loadPlugin(f));
        for (Plugin p : caricati) pluginManager.enablePlugin(p);
    }

    /** Disables the plugins, last loaded first, and waits for asynchronous tasks. */
    public void shutdown() throws InterruptedException {
        Plugin[] tutti = pluginManager.getPlugins();
        for (int i = tutti.length - 1; i >= 0; i--) pluginManager.disablePlugin(tutti[i]);
        scheduler.shutdown();
    }
}
