// Stand-in for Paper's server: a player, who keeps the messages it is sent and prints them.
package org.bukkit.craftbukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;

public final class CraftPlayer extends CraftLivingEntity implements Player {
    private final String name;
    private GameMode gameMode = GameMode.SURVIVAL;
    boolean online;
    private final List<Component> messages = new ArrayList<>();
    private final List<Component> actionBars = new ArrayList<>();
    private final Set<Entity> hidden = new HashSet<>();
    private final Set<Entity> shown = new HashSet<>();

    CraftPlayer(CraftServer server, Location where, String name) {
        super(server, where, EntityType.PLAYER, 0.6, 1.8, 1.62, 1f);
        this.name = name;
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        attribute(Attribute.MAX_HEALTH, 20);
        attribute(Attribute.MOVEMENT_SPEED, 0.1);
        attribute(Attribute.ATTACK_DAMAGE, 1);
        attribute(Attribute.ARMOR, 0);
        setHealth(20);
    }

    /** The chat messages received so far. */
    public List<Component> getMessages() { return messages; }

    /** The action bar texts received so far. */
    public List<Component> getActionBars() { return actionBars; }

    private void stampa(String dove, Component testo) {
        System.out.println("[" + name + dove + "] " + PlainTextComponentSerializer.plainText().serialize(testo));
    }

    @Override
    public void sendMessage(String message) { sendMessage(Component.text(message)); }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        stampa("", message);
    }

    @Override
    public void sendActionBar(Component message) {
        actionBars.add(message);
        stampa(" action bar", message);
    }

    @Override
    public String getName() { return name; }

    @Override
    public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) { gameMode = mode; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean isValid() { return online && super.isValid(); }

    /**
     * The plugin is ignored here, so one plugin's showEntity undoes another's hideEntity; the
     * server keeps hides per plugin.
     */
    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        shown.remove(entity);
        hidden.add(entity);
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity);
        shown.add(entity);
    }

    @Override
    public boolean canSee(Entity entity) {
        return entity.isVisibleByDefault() ? !hidden.contains(entity) : shown.contains(entity);
    }

    /** Moving to another world fires PlayerChangedWorldEvent. */
    @Override
    public boolean teleport(Location location) {
        // No PlayerTeleportEvent is fired here, so listeners cannot cancel or redirect the move,
        // unlike on the server.
        World prima = getWorld();
        super.teleport(location);
        if (prima != getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, prima));
        return true;
    }

    /** Back to full health, firing PlayerRespawnEvent, then at the spawn of the first world. */
    public void respawn() {
        setHealth(getAttribute(Attribute.MAX_HEALTH).getValue());
        Location dove = server.spawn();
        server.getPluginManager().callEvent(new PlayerRespawnEvent(this, dove));
        // A respawn location changed by a listener is ignored here, whereas the server sends the
        // player to the event's location.
        teleport(dove);
    }

    /** Leaves the server, firing PlayerQuitEvent; CraftServer.join brings the same player back. */
    public void quit() {
        server.getPluginManager().callEvent(new PlayerQuitEvent(this));
        online = false;
        world.togli(this);
    }
}
