// Stand-in for Paper's API: a namespaced key such as minecraft:max_health.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!valida(namespace, "[a-z0-9._-]+") || !valida(key, "[a-z0-9/._-]+"))
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    private static boolean valida(String s, String forma) { return s != null && s.matches(forma); }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    /** "namespace:key", or "key" in the minecraft namespace; null if it is not a valid key. */
    public static NamespacedKey fromString(String string) {
        // An empty string gives null here; Bukkit throws IllegalArgumentException for null or
        // empty input.
        String[] parti = string.split(":", -1);
        if (parti.length > 2) return null;
        String ns = parti.length == 2 ? parti[0] : MINECRAFT, k = parti[parti.length - 1];
        if (ns.isEmpty()) ns = MINECRAFT;
        return valida(ns, "[a-z0-9._-]+") && valida(k, "[a-z0-9/._-]+") ? new NamespacedKey(ns, k) : null;
    }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, key); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
