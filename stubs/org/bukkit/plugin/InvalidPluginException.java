// Stand-in for Paper's API: a plugin could not be loaded.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(String message, Throwable cause) { super(message, cause); }
}
