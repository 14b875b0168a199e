/*
 * Plugin entry point that builds and wires every component. On enable it writes and updates the
 * config, creates Tempi, reads settings and registers the weyland command. If LevelledMobs is
 * installed it stops there. Otherwise it creates the components, registers their listeners through
 * Ascolto, hooks MMS and Dio, brings online players and existing unlevelled mobs under control,
 * and starts four repeating tasks. Components reach each other through the package-private fields.
 * leggiConfig serves both startup and reload: it replaces cfg and pushes the new values into
 * tempi, budget and profondita.
 */
package it.f66.weyland;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Weyland extends JavaPlugin {
    /**
     * Replaced by a new object on each successful read, so holders should read it through the
     * plugin rather than keep a copy.
     */
    Impostazioni cfg;
    Tempi tempi;
    Budget budget;
    Profondita profondita;
    Statistiche statistiche;
    Livelli livelli;
    Bottino bottino;
    Targhette targhette;
    Tregua tregua;
    Varie varie;

    /**
     * True only when Dio is enabled at startup with version 1.14.0 or later; it picks the truce
     * label in descrizione.
     */
    boolean dioTabella;
    /**
     * Set when LevelledMobs is present; the component fields then stay null.
     */
    boolean fermo;
    /** Un testo se config.yml non si legge, null altrimenti. */
    String configRotto;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet.
        saveDefaultConfig();
        Config.aggiorna(this, List.of(), Impostazioni.TRADUZIONE);
        // Va creato prima di leggiConfig, che lo configura.
        tempi = Tempi.di(this, "/wy timings");
        leggiConfig();

        Comandi comandi = new Comandi(this);
        getCommand("weyland").setExecutor(comandi);
        getCommand("weyland").setTabCompleter(comandi);

        PluginManager gestore = getServer().getPluginManager();
        // Con LevelledMobs presente il plugin resta fermo.
        if (gestore.getPlugin("LevelledMobs") != null) {
            // The command is already registered at this point, but nothing below runs, so budget,
            // listeners and tasks are never created.
            fermo = true;
            getLogger().severe(Lang.t(null, "log.levelledmobs"));
            return;
        }

        // Built after leggiConfig, so the limits come from the settings just read.
        budget = new Budget(this, cfg.budgetMs, cfg.budgetElementi, tempi, "budget");
        profondita = new Profondita(this);
        statistiche = new Statistiche(this);
        livelli = new Livelli(this);
        bottino = new Bottino(this);
        targhette = new Targhette(this);
        tregua = new Tregua(this);
        varie = new Varie(this);

        for (Listener ascoltatore : new Listener[] { livelli, bottino, targhette, tregua, varie }) {
            Ascolto.registra(this, tempi, ascoltatore);
        }
        profondita.collega(gestore.getPlugin("MMS"));

        Plugin dio = gestore.getPlugin("Dio");
        dioTabella = dio != null && dio.isEnabled()
            && Regole.versioneAlmeno(dio.getPluginMeta().getVersion(), 1, 14, 0);

        // Players already online when the plugin enables, as on a reload, get the same truce setup
        // as players joining later.
        for (Player giocatore : Bukkit.getOnlinePlayers()) tregua.entra(giocatore);
        // I mob già presenti e ancora senza livello vanno in coda.
        for (World mondo : Bukkit.getWorlds()) {
            for (Mob mob : mondo.getEntitiesByClass(Mob.class)) {
                if (!livelli.escluso(mob) && !statistiche.haLivello(mob)) livelli.inCoda(mob);
            }
        }

        // Delays and periods are in ticks: truce runs every tick after one second, sguardo and
        // segui every tick, nameplates every four ticks; each is wrapped by tempi for timing.
        getServer().getScheduler().runTaskTimer(this, tempi.misura("tregua", tregua::ciclo), 20, 1);
        getServer().getScheduler()
            .runTaskTimer(this, tempi.misura("sguardo", targhette::sguardo), 1, 1);
        getServer().getScheduler().runTaskTimer(this, tempi.misura("targhette", targhette::tick), 4, 4);
        getServer().getScheduler().runTaskTimer(this, tempi.misura("segui", targhette::segui), 1, 1);

        getLogger().info(descrizione());
    }

    @Override
    public void onDisable() {
        // Null checks are needed because onDisable also runs after the early LevelledMobs return,
        // when these were never created.
        if (budget != null) budget.ferma();
        if (targhette != null) targhette.spegniTutte();
        if (tregua != null) tregua.chiudi();
    }

    /** Rilegge il config con tutto quello che ne dipende. Vale per avvio e reload. */
    void leggiConfig() {
        configRotto = null;
        // Se ci sono già impostazioni, il file si prova prima a parte:
        // se non si legge, si tengono quelle correnti.
        File file = new File(getDataFolder(), "config.yml");
        // On first start cfg is null, so there is nothing to fall back on and the file is read
        // directly.
        if (cfg != null && file.exists()) {
            try {
                // Throwaway parse used only to test the file; the live config is not touched if it
                // fails.
                new YamlConfiguration().load(file);
            } catch (IOException | InvalidConfigurationException eccezione) {
                // String.valueOf turns a null exception message into "null", so the field stays
                // non-null after a failure.
                configRotto = String.valueOf(eccezione.getMessage());
                getLogger().severe(Lang.t(null, "log.config-broken", "error", configRotto));
                return;
            }
        }
        reloadConfig();
        // The language is loaded before Impostazioni is built, and the new settings are then
        // passed to every component.
        Lang.carica(this, getConfig().getString("language"));
        cfg = new Impostazioni(getConfig());
        for (String errore : cfg.errori) getLogger().warning(errore);
        tempi.imposta(cfg.tempi, cfg.tempiAvvisoMs);
        tempi.csv(this, cfg.tempiCsvSecondi);
        // At startup budget is still null here and gets these limits from its constructor instead.
        if (budget != null) budget.imposta(cfg.budgetMs, cfg.budgetElementi);
        // On reload it retries the MMS hook if MMS was not linked before.
        if (profondita != null && !profondita.mmsCollegato()) {
            profondita.collega(getServer().getPluginManager().getPlugin("MMS"));
        }
    }

    /** Riga di stato del plugin, stampata all'avvio. */
    String descrizione() {
        if (fermo) return Lang.t(null, "status.stopped");
        // The deep value is the last entry of livelliProfondita.
        return Lang.t(null, "status.active",
            "min", cfg.superficieMin,
            "max", cfg.superficieMax,
            "deep", cfg.livelliProfondita[cfg.livelliProfondita.length - 1],
            "mms", Lang.t(null, profondita.mmsCollegato() ? "status.mms-on" : "status.mms-off"),
            "truce", Lang.t(null, !cfg.tregua ? "status.disabled"
                : dioTabella ? "status.truce-dio" : "status.truce-bar"),
            "nameplates", Lang.t(null, cfg.targhette ? "status.enabled" : "status.disabled"));
    }
}
