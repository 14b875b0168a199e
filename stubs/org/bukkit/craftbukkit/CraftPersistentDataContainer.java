// Stand-in for Paper's server: persistent data of an entity, typed by key.
package org.bukkit.craftbukkit;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class CraftPersistentDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public boolean has(NamespacedKey key) { return values.containsKey(key); }

    /** Null when absent; a value of another type is an error, as on the server. */
    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getComplexType().isInstance(v))
            throw new IllegalArgumentException("The value of " + key + " is not a " + type.getComplexType().getSimpleName());
        return type.getComplexType().cast(v instanceof int[] a ? a.clone() : v);
    }

    @Override
    public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }

    /**
     * Values are stored as given, without the type's toPrimitive or fromPrimitive, so a custom
     * type's conversion never runs, unlike on the server.
     */
    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value instanceof int[] a ? a.clone() : value);
    }

    @Override
    public void remove(NamespacedKey key) { values.remove(key); }
}
