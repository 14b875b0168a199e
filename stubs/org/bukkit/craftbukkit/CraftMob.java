// Stand-in for Paper's server: a mob of any type, seen by plugins through a proxy of its type's interfaces.
package org.bukkit.craftbukkit;

import static org.bukkit.entity.EntityType.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;

public class CraftMob extends CraftLivingEntity implements Mob {
    /** Per type: max health, speed, attack damage (0 for none), width and height. */
    private static final Map<EntityType, double[]> BASE = new EnumMap<>(EntityType.class);
    /** Mobs that are enemies without being monsters. */
    private static final Set<EntityType> NEMICI = EnumSet.of(GHAST, SLIME, MAGMA_CUBE, PHANTOM, SHULKER, ENDER_DRAGON);
    private static final Set<EntityType> VOLANTI = EnumSet.of(ALLAY, BEE, PARROT, HAPPY_GHAST);
    private static final Map<Method, Method> METODI = new ConcurrentHashMap<>();

    private static void base(double vita, double velocita, double danno, double largo, double alto, EntityType... tipi) {
        for (EntityType t : tipi) BASE.put(t, new double[] { vita, velocita, danno, largo, alto });
    }

    static {
        base(20, 0.23, 3, 0.6, 1.95, ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER);
        base(20, 0.23, 5, 0.6, 1.95, ZOMBIFIED_PIGLIN);
        base(20, 0.25, 2, 0.6, 1.99, SKELETON, STRAY);
        base(20, 0.25, 0, 0.6, 1.7, CREEPER);
        base(16, 0.3, 2, 1.4, 0.9, SPIDER);
        base(26, 0.25, 0, 0.6, 1.95, WITCH);
        base(40, 0.3, 7, 0.6, 2.9, ENDERMAN);
        base(20, 0.23, 6, 0.6, 1.8, BLAZE);
        base(30, 0.63, 0, 0.6, 1.77, BREEZE);
        base(14, 0.7, 4, 0.4, 0.8, VEX);
        base(500, 0.3, 30, 0.9, 2.9, WARDEN);
        base(300, 0.6, 0, 0.9, 3.5, WITHER);
        base(30, 0.5, 6, 0.85, 0.85, GUARDIAN);
        base(80, 0.3, 8, 2, 2, ELDER_GUARDIAN);
        base(40, 0.3, 6, 1.4, 1.4, HOGLIN);
        base(10, 0.7, 0, 4, 4, GHAST);
        base(16, 0.3, 4, 2, 2, SLIME, MAGMA_CUBE);
        base(20, 0.7, 2, 0.9, 0.5, PHANTOM);
        base(30, 0, 0, 1, 1, SHULKER);
        base(200, 0.7, 10, 16, 8, ENDER_DRAGON);
        base(100, 0.25, 15, 1.4, 2.7, IRON_GOLEM);
        base(4, 0.2, 0, 0.7, 1.9, SNOW_GOLEM);
        base(20, 0.1, 2, 0.35, 0.6, ALLAY);
        base(10, 0.2, 0, 0.9, 1.4, COW);
        base(10, 0.25, 0, 0.9, 0.9, PIG);
        base(10, 0.3, 2, 0.7, 0.6, BEE);
        base(20, 0.05, 0, 4, 4, HAPPY_GHAST);
        base(8, 0.3, 4, 0.6, 0.85, WOLF);
        base(6, 0.2, 0, 0.5, 0.9, PARROT);
        base(20, 0.5, 0, 0.6, 1.95, VILLAGER);
        base(10, 0.7, 0, 0.8, 0.8, SQUID);
        base(6, 0.1, 0, 0.5, 0.9, BAT);
    }

    private final Mob self;
    private LivingEntity target;
    private boolean baby, tamed;

    /**
     * A type missing from BASE has no row, so construction fails with a NullPointerException,
     * whereas the server can create a mob of any type.
     */
    CraftMob(CraftServer server, Location where, EntityType type) {
        this(server, where, type, BASE.get(type));
    }

    private CraftMob(CraftServer server, Location where, EntityType type, double[] b) {
        super(server, where, type, b[3], b[4], b[4] * 0.85, 0.085f);
        attribute(Attribute.MAX_HEALTH, b[0]);
        attribute(Attribute.MOVEMENT_SPEED, b[1]);
        attribute(Attribute.ARMOR, 0);
        attribute(Attribute.ARMOR_TOUGHNESS, 0);
        attribute(Attribute.KNOCKBACK_RESISTANCE, 0);
        attribute(Attribute.FOLLOW_RANGE, 16);
        if (b[2] > 0) {
            attribute(Attribute.ATTACK_DAMAGE, b[2]);
            attribute(Attribute.ATTACK_KNOCKBACK, 0);
        }
        if (Zombie.class.isAssignableFrom(type.getEntityClass())) attribute(Attribute.SPAWN_REINFORCEMENTS, 0);
        if (VOLANTI.contains(type)) attribute(Attribute.FLYING_SPEED, 0.4);
        setHealth(b[0]);
        Class<?>[] tipi = NEMICI.contains(type) ? new Class<?>[] { type.getEntityClass(), Enemy.class }
            : new Class<?>[] { type.getEntityClass() };
        self = (Mob) Proxy.newProxyInstance(CraftMob.class.getClassLoader(), tipi, this::invoca);
    }

    /** Each call on the proxy goes to the method of the same name and parameters here. */
    private Object invoca(Object proxy, Method m, Object[] args) throws Throwable {
        if (m.getDeclaringClass() == Object.class) {
            return switch (m.getName()) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                default -> toString();
            };
        }
        // A method of the type's interfaces that CraftMob does not declare throws
        // UnsupportedOperationException, although on the server every method of the type works.
        Method mio = METODI.computeIfAbsent(m, k -> {
            try {
                return CraftMob.class.getMethod(k.getName(), k.getParameterTypes());
            } catch (NoSuchMethodException e) {
                throw new UnsupportedOperationException(k.toString(), e);
            }
        });
        try {
            return mio.invoke(this, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public Entity handle() { return self; }

    @Override
    public LivingEntity getTarget() { return target; }

    @Override
    public void setTarget(LivingEntity nuovo) {
        EntityTargetLivingEntityEvent evento = new EntityTargetLivingEntityEvent(self, nuovo);
        server.getPluginManager().callEvent(evento);
        // Only cancelling counts here, and a target changed by a listener is ignored; the server
        // uses the event's target.
        if (!evento.isCancelled()) target = nuovo;
    }

    /** Ageable. */
    public boolean isAdult() { return !baby; }

    public void setBaby() { baby = true; }

    public void setAdult() { baby = false; }

    /** Tameable. */
    public boolean isTamed() { return tamed; }

    public void setTamed(boolean tamed) { this.tamed = tamed; }
}
