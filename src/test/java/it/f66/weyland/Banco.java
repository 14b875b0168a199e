package it.f66.weyland;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftPlayer;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Il banco di prova: il server sostituto con Weyland caricato da target/classes e acceso come lo
 * accende il server, dopo gli eventuali plugin finti registrati prima.
 */
final class Banco {
    final Path cartella;
    final CraftServer server;
    final List<Plugin> altri = new ArrayList<>();
    /** Le righe scritte nel log da Weyland. */
    final List<String> log = new ArrayList<>();
    Weyland plugin;

    /** Un plugin finto, che non fa niente: basta che ci sia col suo nome. */
    public static class Finto extends JavaPlugin {}

    Banco(Path cartella) {
        this.cartella = cartella;
        server = new CraftServer(cartella.resolve("plugins").toFile());
    }

    /** Registra prima di Weyland un plugin di prova col nome e la versione dati. */
    Banco altro(String nome, Class<? extends JavaPlugin> classe, String versione) throws Exception {
        Path dir = Files.createDirectories(cartella.resolve("altri").resolve(nome));
        Files.writeString(dir.resolve("plugin.yml"),
            "name: " + nome + "\nmain: " + classe.getName() + "\nversion: '" + versione + "'\n");
        altri.add(server.getPluginManager().loadPlugin(dir.toFile()));
        return this;
    }

    /** Il file nella cartella dei dati di Weyland. */
    Path file(String nome) { return cartella.resolve("plugins/Weyland").resolve(nome); }

    /** Scrive config.yml prima dell'avvio, partendo da quello di serie con delle sostituzioni (vecchio, nuovo, ...). */
    Banco config(String... sostituzioni) throws IOException {
        String testo = Files.readString(Path.of("src/main/resources/config.yml"));
        for (int i = 0; i + 1 < sostituzioni.length; i += 2) testo = testo.replace(sostituzioni[i], sostituzioni[i + 1]);
        Files.createDirectories(file("."));
        Files.writeString(file("config.yml"), testo, StandardCharsets.UTF_8);
        return this;
    }

    /** Un gestore del log che tiene le righe, livello e testo, senza il nome del plugin davanti. */
    static Handler raccoglitore(List<String> righe) {
        return new Handler() {
            @Override
            public void publish(LogRecord r) { righe.add(r.getLevel() + " " + r.getMessage().replace("[Weyland] ", "")); }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };
    }

    /** Un logger a parte che tiene le righe. */
    static Logger registro(List<String> righe) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(raccoglitore(righe));
        return log;
    }

    Banco accendi() throws Exception {
        plugin = (Weyland) server.getPluginManager().loadPlugin(new File("target/classes"));
        plugin.getLogger().addHandler(raccoglitore(log));
        for (Plugin p : altri) server.getPluginManager().enablePlugin(p);
        server.getPluginManager().enablePlugin(plugin);
        return this;
    }

    /** Un comando da console; torna le righe che la console riceve. */
    List<String> console(String comando) {
        int prima = server.getConsoleSender().getMessages().size();
        server.dispatchCommand(server.getConsoleSender(), comando);
        List<String> tutte = server.getConsoleSender().getMessages();
        return new ArrayList<>(tutte.subList(prima, tutte.size()));
    }

    /** Un mob che nasce in natura nel mondo e nel punto dati. */
    Mob nasce(EntityType tipo, String mondo, double x, double y, double z) {
        World w = server.getWorld(mondo);
        return (Mob) w.spawnEntity(new Location(w, x, y, z), tipo, CreatureSpawnEvent.SpawnReason.NATURAL);
    }

    /** La morte del mob, per mano del giocatore o di nessuno (null), come la annuncia il server. */
    EntityDeathEvent muore(Mob mob, Player chi, List<ItemStack> prede, int esperienza) {
        mob.setKiller(chi);
        EntityDeathEvent e = new EntityDeathEvent(mob, DamageSource.builder(chi != null
            ? DamageType.PLAYER_ATTACK : DamageType.GENERIC).withCausingEntity(chi).build(), prede, esperienza);
        server.getPluginManager().callEvent(e);
        return e;
    }

    /** Il testo semplice di un componente. */
    static String piano(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    World mondo() { return server.getWorld("world"); }

    /** Gira lo sguardo del giocatore verso il punto. */
    static void guarda(Player p, double x, double y, double z) {
        Location occhi = p.getEyeLocation();
        p.teleport(p.getLocation().setDirection(new Vector(x - occhi.getX(), y - occhi.getY(), z - occhi.getZ())));
    }

    /** Un comando scritto dal giocatore; torna le righe che riceve. */
    List<String> scrive(CraftPlayer p, String comando) {
        int prima = p.getMessages().size();
        server.dispatchCommand(p, comando);
        return p.getMessages().subList(prima, p.getMessages().size()).stream().map(Banco::piano).toList();
    }

    /** Un colpo di chi su chiPrende, come il server lo annuncia prima di darlo. */
    static EntityDamageByEntityEvent colpo(Entity chi, Entity chiPrende, double danno) {
        return new EntityDamageByEntityEvent(chi, chiPrende, EntityDamageEvent.DamageCause.ENTITY_ATTACK,
            DamageSource.builder(DamageType.MOB_ATTACK).withCausingEntity(chi).build(), danno);
    }

    /** Il giocatore ucciso dal mob: la vita a zero, poi l'evento col messaggio del gioco. */
    PlayerDeathEvent ucciso(CraftPlayer p, Mob chi) {
        p.setHealth(0);
        var e = new PlayerDeathEvent(p, colpo(chi, p, 20).getDamageSource(), new ArrayList<>(), 0,
            Component.translatable("death.attack.mob", Component.text(p.getName()), Component.translatable(chi.getType().translationKey())));
        server.getPluginManager().callEvent(e);
        return e;
    }
}
