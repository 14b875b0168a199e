// Stand-in for Paper's API: what a plugin declares about itself.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();
}
