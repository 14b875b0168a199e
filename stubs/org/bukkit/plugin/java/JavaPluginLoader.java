// Stand-in for Paper's API: loads a plugin from its jar (or a folder) and turns it on and off.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private JavaPluginLoader() {}

    /**
     * Reads plugin.yml from the jar or folder itself, loads the main class through a class loader
     * on that file (the server's own classes come first, as on the server) and gives the plugin its
     * data folder, under pluginsFolder, named after it.
     */
    public static Plugin loadPlugin(Server server, File file, File pluginsFolder) throws InvalidPluginException {
        try {
            PluginDescriptionFile description;
            if (file.isDirectory()) {
                try (InputStream in = Files.newInputStream(new File(file, "plugin.yml").toPath())) {
                    description = new PluginDescriptionFile(in);
                }
            } else {
                try (JarFile jar = new JarFile(file); InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
                    description = new PluginDescriptionFile(in);
                }
            }
            ClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() },
                JavaPluginLoader.class.getClassLoader());
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
            plugin.init(server, description, new File(pluginsFolder, description.getName()), loader);
            return plugin;
        } catch (Exception e) {
            throw new InvalidPluginException("Cannot load " + file, e);
        }
    }

    /** Calls onEnable or onDisable; a failure is logged and leaves the plugin disabled. */
    public static void enablePlugin(Plugin plugin, boolean enabled) {
        JavaPlugin java = (JavaPlugin) plugin;
        try {
            // No PluginEnableEvent or PluginDisableEvent is fired here, unlike Bukkit.
            java.setEnabled(enabled);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error while " + (enabled ? "enabling " : "disabling ")
                + plugin.getName(), t);
            if (enabled) java.setEnabled(false);
        }
    }
}
