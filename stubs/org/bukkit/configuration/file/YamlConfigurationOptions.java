// Stand-in for Paper's API: options of a YAML configuration.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private boolean parseComments = true;
    private int width = 80;

    public boolean parseComments() {
        return parseComments;
    }

    public YamlConfigurationOptions parseComments(boolean value) {
        parseComments = value;
        return this;
    }

    public int width() {
        return width;
    }

    public YamlConfigurationOptions width(int value) {
        width = value;
        return this;
    }
}
