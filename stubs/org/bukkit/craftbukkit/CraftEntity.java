// Stand-in for Paper's server: what every entity of a stand-in world carries.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

public abstract class CraftEntity implements Entity {
    protected final CraftServer server;
    protected CraftWorld world;
    private double x, y, z;
    private float yaw, pitch;
    protected UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private final double width, height;
    private boolean removed;
    private boolean visibleByDefault = true;
    CreatureSpawnEvent.SpawnReason spawnReason = CreatureSpawnEvent.SpawnReason.DEFAULT;
    private Component customName;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final CraftPersistentDataContainer data = new CraftPersistentDataContainer();

    protected CraftEntity(CraftServer server, Location where, EntityType type, double width, double height) {
        this.server = server;
        this.type = type;
        this.width = width;
        this.height = height;
        sposta(where);
    }

    /** What the worlds, the events and the plugins see of this entity: itself, or a proxy of it. */
    public Entity handle() { return this; }

    private void sposta(Location l) {
        world = (CraftWorld) l.getWorld();
        x = l.getX();
        y = l.getY();
        z = l.getZ();
        yaw = l.getYaw();
        pitch = l.getPitch();
    }

    @Override
    public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }

    @Override
    public World getWorld() { return world; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public EntityType getType() { return type; }

    @Override
    public boolean isValid() { return !removed && world.contiene(handle()); }

    @Override
    public boolean isDead() { return removed; }

    /** Takes the entity out of its world, which fires EntityRemoveFromWorldEvent. */
    @Override
    public void remove() {
        if (removed) return;
        removed = true;
        if (world.togli(handle())) server.getPluginManager().callEvent(new EntityRemoveFromWorldEvent(handle()));
    }

    /** A spawn that was cancelled: the entity never enters its world. */
    void annulla() { removed = true; }

    @Override
    public double getHeight() { return height; }

    @Override
    public double getWidth() { return width; }

    @Override
    public double getX() { return x; }

    @Override
    public double getY() { return y; }

    @Override
    public double getZ() { return z; }

    /**
     * Always null here, as is the empty passenger list below; on the server these give the
     * entity's actual vehicle and riders.
     */
    @Override
    public Entity getVehicle() { return null; }

    @Override
    public List<Entity> getPassengers() { return List.of(); }

    /**
     * Only the entities' positions are compared here; the server tests bounding boxes grown by
     * these distances, so entity sizes count there.
     */
    @Override
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> vicini = new ArrayList<>();
        for (Entity e : world.getEntities())
            if (e != handle() && Math.abs(e.getX() - x) <= dx && Math.abs(e.getY() - y) <= dy
                    && Math.abs(e.getZ() - z) <= dz) vicini.add(e);
        return vicini;
    }

    /** Moves the entity, into another world too. */
    @Override
    public boolean teleport(Location location) {
        // Returns true even for a removed entity, whereas the server's teleport returns false for
        // a dead entity or one with passengers.
        CraftWorld prima = world;
        boolean dentro = prima.togli(handle());
        sposta(location);
        if (dentro) world.aggiungi(handle());
        return true;
    }

    /**
     * The flag is ignored here; on the server it decides whether the entity is saved with its
     * chunk.
     */
    @Override
    public void setPersistent(boolean persistent) {}

    @Override
    public boolean isVisibleByDefault() { return visibleByDefault; }

    @Override
    public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }

    @Override
    public CreatureSpawnEvent.SpawnReason getEntitySpawnReason() { return spawnReason; }

    @Override
    public Component customName() { return customName; }

    @Override
    public void customName(Component name) { customName = name; }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> valori = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        valori.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        valori.add(value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) { return List.copyOf(metadata.getOrDefault(key, List.of())); }

    @Override
    public void removeMetadata(String key, Plugin owner) {
        List<MetadataValue> valori = metadata.get(key);
        if (valori != null) valori.removeIf(v -> v.getOwningPlugin() == owner);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** Entities other than players ignore chat. */
    @Override
    public void sendMessage(String message) {}

    /**
     * Without a custom name this gives the lower-case type constant, such as zombie, where the
     * server gives the type's display name.
     */
    @Override
    public String getName() {
        return customName != null ? PlainTextComponentSerializer.plainText().serialize(customName)
            : type.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + type + " " + uuid + "}"; }
}
