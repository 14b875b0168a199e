// Stand-in for Paper's API: a plugin, as the server and other plugins see it.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    PluginMeta getPluginMeta();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    InputStream getResource(String filename);

    FileConfiguration getConfig();

    void saveDefaultConfig();

    void reloadConfig();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
