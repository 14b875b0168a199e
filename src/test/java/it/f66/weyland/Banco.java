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

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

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

    Banco accendi() throws Exception {
        plugin = (Weyland) server.getPluginManager().loadPlugin(new File("target/classes"));
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) { log.add(r.getLevel() + " " + r.getMessage().replace("[Weyland] ", "")); }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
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
}
