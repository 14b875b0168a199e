// Stand-in for Paper's server: the start. Loads the plugin jars given, ticks 20 times a second and runs
// each line of standard input as a console command; at the end of input it disables the plugins.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: %5$s%6$s%n");
        // Everything the server does runs on this one thread, the main thread of the server.
        ScheduledExecutorService principale = Executors.newSingleThreadScheduledExecutor();
        CraftServer server = principale.submit(() -> {
            CraftServer s = new CraftServer(new File("plugins"));
            // Only jars named as arguments load; Paper loads those in the plugins folder.
            s.loadPlugins(Arrays.stream(args).map(File::new).toArray(File[]::new));
            return s;
        }).get();
        principale.scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String riga; (riga = in.readLine()) != null;) {
            String comando = riga.trim();
            if (!comando.isEmpty()) principale.submit(() -> server.dispatchCommand(server.getConsoleSender(), comando)).get();
        }
        principale.submit(() -> {
            server.shutdown();
            return null;
        }).get();
        principale.shutdownNow();
    }
}
