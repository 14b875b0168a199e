// Stand-in for Paper's API: entity types, with those the plugin, its config and the tests name.
package org.bukkit.entity;

import java.util.Locale;

import net.kyori.adventure.translation.Translatable;

public enum EntityType implements Translatable {
    // The first type of each entity class is the one that World.spawn gives for that class.
    ZOMBIE(Zombie.class), HUSK(Zombie.class), DROWNED(Zombie.class), ZOMBIE_VILLAGER(Zombie.class),
    ZOMBIFIED_PIGLIN(Zombie.class), SKELETON(Monster.class), STRAY(Monster.class), CREEPER(Monster.class),
    SPIDER(Monster.class), WITCH(Monster.class), ENDERMAN(Monster.class), BLAZE(Monster.class),
    BREEZE(Monster.class), VEX(Monster.class), WARDEN(Monster.class), WITHER(Monster.class),
    GUARDIAN(Guardian.class), ELDER_GUARDIAN(Guardian.class), HOGLIN(Hoglin.class),
    GHAST(Mob.class), SLIME(Mob.class), MAGMA_CUBE(Mob.class), PHANTOM(Mob.class), SHULKER(Mob.class),
    ENDER_DRAGON(Mob.class), IRON_GOLEM(Mob.class), SNOW_GOLEM(Mob.class), ALLAY(Mob.class),
    COW(Animals.class), PIG(Animals.class), BEE(Animals.class), HAPPY_GHAST(Animals.class),
    WOLF(Tameable.class), PARROT(Tameable.class), VILLAGER(AbstractVillager.class), SQUID(WaterMob.class),
    BAT(Bat.class), PLAYER(Player.class), TEXT_DISPLAY(TextDisplay.class), ARROW(Projectile.class),
    ITEM(Item.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * Gives broad classes, such as Monster for SKELETON, where Paper gives each type its own
     * interface.
     */
    public Class<? extends Entity> getEntityClass() { return entityClass; }

    @Override
    public String translationKey() { return "entity.minecraft." + name().toLowerCase(Locale.ROOT); }
}
