// Stand-in for Paper's API: the contents of a plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Nothing is checked, so a missing name, version or main reads as "null", while Paper rejects such
 * a plugin.yml.
 */
public final class PluginDescriptionFile implements PluginMeta {
    private final Map<?, ?> yaml;

    public PluginDescriptionFile(InputStream stream) {
        yaml = (Map<?, ?>) new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
    }

    @Override
    public String getName() { return String.valueOf(yaml.get("name")); }

    @Override
    public String getVersion() { return String.valueOf(yaml.get("version")); }

    public String getMain() { return String.valueOf(yaml.get("main")); }

    /** Each command's name, with its aliases. */
    public Map<String, List<String>> getCommandAliases() {
        Map<String, List<String>> out = new java.util.LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> comandi) {
            comandi.forEach((nome, c) -> out.put(String.valueOf(nome),
                c instanceof Map<?, ?> m && m.get("aliases") instanceof List<?> l
                    ? l.stream().map(String::valueOf).toList() : List.of()));
        }
        return out;
    }
}
