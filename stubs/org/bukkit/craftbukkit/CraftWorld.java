// Stand-in for Paper's server: a flat world, stone below y 64 and air above, with its entities.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Unlike a Paper world, blocks are neither generated nor kept in chunks: a block is stone below
 * SUOLO down to the minimum height and air elsewhere, unless poni has set it.
 */
public final class CraftWorld implements World {
    /** The ground: blocks from the bottom of the world up to y 63 are stone. */
    public static final int SUOLO = 64;
    /** The step of ray traces through blocks. */
    private static final double PASSO = 0.05;

    private final CraftServer server;
    private final String name;
    private final Environment environment;
    private final UUID uid = UUID.randomUUID();
    private final Set<Entity> entities = new LinkedHashSet<>();
    private final Map<CraftBlock, Material> cambiati = new HashMap<>();

    CraftWorld(CraftServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
    }

    @Override
    public String getName() { return name; }

    @Override
    public Environment getEnvironment() { return environment; }

    @Override
    public UUID getUID() { return uid; }

    @Override
    public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new CraftBlock(this, x, y, z); }

    Material tipo(int x, int y, int z) {
        Material m = cambiati.get(new CraftBlock(this, x, y, z));
        return m != null ? m : y < SUOLO && y >= getMinHeight() ? Material.STONE : Material.AIR;
    }

    void poni(CraftBlock blocco, Material tipo) { cambiati.put(blocco, tipo); }

    /**
     * This is always true here, unlike Paper, which reports whether that chunk is actually loaded.
     */
    @Override
    public boolean isChunkLoaded(int x, int z) { return true; }

    boolean contiene(Entity e) { return entities.contains(e); }

    void aggiungi(Entity e) { entities.add(e); }

    boolean togli(Entity e) { return entities.remove(e); }

    @Override
    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> classe) {
        return entities.stream().filter(classe::isInstance).map(classe::cast).toList();
    }

    @Override
    public List<Player> getPlayers() { return getEntitiesByClass(Player.class).stream().toList(); }

    @Override
    public Entity getEntity(UUID id) {
        return entities.stream().filter(e -> e.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    private CraftEntity crea(Location where, EntityType type) {
        return switch (type) {
            case TEXT_DISPLAY -> new CraftTextDisplay(server, where);
            case ARROW -> new CraftArrow(server, where);
            case ITEM -> new CraftItem(server, where, new ItemStack(Material.STONE));
            case PLAYER -> throw new IllegalArgumentException("Players join, they are not spawned");
            default -> new CraftMob(server, where, type);
        };
    }

    /** A living entity enters only if its CreatureSpawnEvent is not cancelled; otherwise it is not valid. */
    private <T extends Entity> T nasce(CraftEntity nuovo, CreatureSpawnEvent.SpawnReason reason, Consumer<? super T> prima) {
        @SuppressWarnings("unchecked")
        T visto = (T) nuovo.handle();
        nuovo.spawnReason = reason;
        if (prima != null) prima.accept(visto);
        // Only living entities get a spawn event here; Paper also fires EntitySpawnEvent for other
        // entities, and this stub has no such event.
        if (visto instanceof LivingEntity vivo) {
            CreatureSpawnEvent evento = new CreatureSpawnEvent(vivo, reason);
            server.getPluginManager().callEvent(evento);
            if (evento.isCancelled()) {
                nuovo.annulla();
                return visto;
            }
        }
        aggiungi(visto);
        return visto;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        return nasce(crea(location, type), reason, null);
    }

    /** The function runs before the spawn event, as on the server; the reason is CUSTOM. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> classe, Consumer<? super T> function) {
        for (EntityType t : EntityType.values()) {
            if (t.getEntityClass() == classe) return nasce(crea(location, t), CreatureSpawnEvent.SpawnReason.CUSTOM, function);
        }
        throw new IllegalArgumentException("No entity type for " + classe);
    }

    /**
     * Unlike Paper, the fluid mode and the passable-blocks flag are ignored: blocks are sampled
     * every PASSO along the ray, any solid one stops it, and the result never carries a hit block
     * or face.
     */
    @Override
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks, double raySize,
            Predicate<? super Entity> filter) {
        return traccia(start, direction, maxDistance, true, raySize, filter);
    }

    /** The nearest entity box the ray meets, stopping at the first solid block if blocks count. */
    RayTraceResult traccia(Location da, Vector verso, double massimo, boolean blocchi, double raggio,
            Predicate<? super Entity> filtro) {
        double[] o = { da.getX(), da.getY(), da.getZ() }, d = unita(verso);
        double limite = blocchi ? distanzaBlocco(o, d, massimo) : massimo;
        Entity colpita = null;
        double vicino = limite;
        for (Entity e : entities) {
            if (e.getWidth() <= 0 || !filtro.test(e)) continue;
            double w = e.getWidth() / 2 + raggio;
            double t = entrata(o, d, new double[] { e.getX() - w, e.getY() - raggio, e.getZ() - w },
                new double[] { e.getX() + w, e.getY() + e.getHeight() + raggio, e.getZ() + w });
            if (t >= 0 && t <= vicino) {
                vicino = t;
                colpita = e;
            }
        }
        if (colpita == null && limite >= massimo) return null;
        return new RayTraceResult(new Vector(o[0] + d[0] * vicino, o[1] + d[1] * vicino, o[2] + d[2] * vicino), colpita);
    }

    /** How far along the ray the first solid block is, or a bit past the maximum if none. */
    private double distanzaBlocco(double[] o, double[] d, double massimo) {
        for (double t = 0; t <= massimo; t += PASSO) {
            if (tipo(floor(o[0] + d[0] * t), floor(o[1] + d[1] * t), floor(o[2] + d[2] * t)).isSolid()) return t;
        }
        return massimo + PASSO;
    }

    Block primoBlocco(Location da, Vector verso, double massimo) {
        double[] o = { da.getX(), da.getY(), da.getZ() }, d = unita(verso);
        double t = distanzaBlocco(o, d, massimo);
        return t > massimo ? null : getBlockAt(floor(o[0] + d[0] * t), floor(o[1] + d[1] * t), floor(o[2] + d[2] * t));
    }

    /** The direction as a unit vector. */
    private static double[] unita(Vector v) {
        double lungo = Math.sqrt(v.getX() * v.getX() + v.getY() * v.getY() + v.getZ() * v.getZ());
        return new double[] { v.getX() / lungo, v.getY() / lungo, v.getZ() / lungo };
    }

    private static int floor(double v) { return (int) Math.floor(v); }

    /** Where the ray enters the box (0 if it starts inside), or -1 if it misses it. */
    private static double entrata(double[] o, double[] d, double[] min, double[] max) {
        double dentro = Double.NEGATIVE_INFINITY, fuori = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (o[i] < min[i] || o[i] > max[i]) return -1;
                continue;
            }
            double t1 = (min[i] - o[i]) / d[i], t2 = (max[i] - o[i]) / d[i];
            dentro = Math.max(dentro, Math.min(t1, t2));
            fuori = Math.min(fuori, Math.max(t1, t2));
        }
        return dentro > fuori || fuori < 0 ? -1 : Math.max(0, dentro);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the given location; Paper's dropItemNaturally adds a small
        // random offset.
        CraftItem oggetto = new CraftItem(server, location, item);
        aggiungi(oggetto);
        return oggetto;
    }

    /** Particles are only drawn: nothing to do here. */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {}
}
