// Stand-in for Paper's server: the scheduler, driven by the server's ticks.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class CraftScheduler implements BukkitScheduler {
    private static final class Compito implements BukkitTask {
        final Plugin plugin;
        final Runnable lavoro;
        final long periodo;
        long prossimo;
        volatile boolean cancellato;

        Compito(Plugin plugin, Runnable lavoro, long prossimo, long periodo) {
            this.plugin = plugin;
            this.lavoro = lavoro;
            this.prossimo = prossimo;
            this.periodo = periodo;
        }

        @Override
        public boolean isCancelled() { return cancellato; }

        @Override
        public void cancel() { cancellato = true; }
    }

    private final List<Compito> compiti = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private long tick;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 1, -1); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, -1); }

    /** The first run comes after delay ticks (at least one), then every period ticks; a period below 1 runs once. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // On the server a period of exactly 0 is raised to 1, so the task repeats every tick; here
        // it runs only once.
        Compito c = new Compito(plugin, task, tick + Math.max(1, delay), period);
        compiti.add(c);
        return c;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Compito c = new Compito(plugin, task, 0, -1);
        async.execute(() -> esegui(c));
        return c;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        // Asynchronous tasks are not in this list, so unlike on the server they are not cancelled
        // here.
        for (Compito c : compiti) if (c.plugin == plugin) c.cancel();
    }

    /** Runs, in the order they were scheduled, the tasks due at this tick. */
    void mainThreadHeartbeat(long adesso) {
        tick = adesso;
        for (Compito c : new ArrayList<>(compiti)) {
            if (c.cancellato || c.prossimo > adesso) continue;
            esegui(c);
            if (c.periodo > 0) c.prossimo = adesso + c.periodo;
            else c.cancel();
        }
        compiti.removeIf(c -> c.cancellato);
    }

    private static void esegui(Compito c) {
        if (c.cancellato) return;
        try {
            c.lavoro.run();
        } catch (Throwable t) {
            c.plugin.getLogger().log(Level.WARNING, "Task of " + c.plugin.getName() + " failed", t);
        }
    }

    /** Waits for the asynchronous tasks still running. */
    void shutdown() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(10, TimeUnit.SECONDS);
    }
}
