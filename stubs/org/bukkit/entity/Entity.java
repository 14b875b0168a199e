// Stand-in for Paper's API: an entity (Metadatable, Nameable and PersistentDataHolder folded in).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

public interface Entity extends CommandSender {
    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    EntityType getType();

    boolean isValid();

    boolean isDead();

    void remove();

    double getHeight();

    double getWidth();

    double getX();

    double getY();

    double getZ();

    Entity getVehicle();

    List<Entity> getPassengers();

    List<Entity> getNearbyEntities(double x, double y, double z);

    boolean teleport(Location location);

    void setPersistent(boolean persistent);

    boolean isVisibleByDefault();

    void setVisibleByDefault(boolean visible);

    CreatureSpawnEvent.SpawnReason getEntitySpawnReason();

    Component customName();

    void customName(Component name);

    void setMetadata(String key, MetadataValue value);

    List<MetadataValue> getMetadata(String key);

    void removeMetadata(String key, Plugin owner);

    PersistentDataContainer getPersistentDataContainer();
}
