// Stand-in for Paper's API: a player (HumanEntity and OfflinePlayer folded in).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.plugin.Plugin;

public interface Player extends LivingEntity {
    GameMode getGameMode();

    void setGameMode(GameMode mode);

    boolean isOnline();

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);
}
