// Stand-in for Paper's API: the base class of a plugin's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

/**
 * Keeps what init hands in and turns the enabled flag into onEnable or onDisable calls.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /**
     * Paper's constructor throws unless a plugin class loader loaded the class, but this stub
     * accepts any creation.
     */
    public JavaPlugin() {}

    /** Set by JavaPluginLoader before onEnable, as the server's class loader does. */
    final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = loader;
        this.logger = new PluginLogger(this);
    }

    final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public String getName() { return description.getName(); }

    @Override
    public PluginMeta getPluginMeta() { return description; }

    @Override
    public Server getServer() { return server; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public File getDataFolder() { return dataFolder; }

    @Override
    public boolean isEnabled() { return enabled; }

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}

    /** A command of this plugin's plugin.yml, by name or alias. */
    public PluginCommand getCommand(String name) {
        // When the plain word belongs to another plugin, Paper also tries the form prefixed with
        // the plugin's name, such as name:command, but this stub does not.
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** A file of the plugin's jar, or null. */
    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the jar's config.yml to the data folder, only if there is none. */
    @Override
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            // With no bundled config.yml this returns quietly, whereas Paper's saveResource throws
            // IllegalArgumentException.
            if (in == null) return;
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + file, e);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml again; the jar's config.yml gives the defaults. A broken file is logged and left empty. */
    @Override
    public void reloadConfig() {
        YamlConfiguration nuovo = new YamlConfiguration();
        File file = new File(dataFolder, "config.yml");
        try {
            if (file.isFile()) nuovo.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            logger.log(Level.SEVERE, "Cannot load " + file, e);
        }
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                YamlConfiguration difetti = new YamlConfiguration();
                difetti.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                nuovo.setDefaults(difetti);
            }
        } catch (IOException | InvalidConfigurationException e) {
            logger.log(Level.SEVERE, "Cannot load the defaults of config.yml", e);
        }
        config = nuovo;
    }
}
