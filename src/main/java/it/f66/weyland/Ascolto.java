package it.f66.weyland;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/**
 * Collegamento degli ascoltatori agli eventi, scritto a mano invece di usare
 * {@code registerEvents}: ogni metodo passa da un {@link EventExecutor} che ne
 * misura il tempo, tranne che per gli eventi asincroni.
 */
final class Ascolto {
    private Ascolto() {}

    static void registra(Plugin plugin, Tempi tempi, Listener listener) {
        for (Method m : metodi(listener.getClass())) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            // Bridge and synthetic methods are skipped so that a generic override is not
            // registered twice, once through its bridge.
            if (eh == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1)
                continue;
            Class<?> tipo = m.getParameterTypes()[0];
            if (!Event.class.isAssignableFrom(tipo))
                continue;
            Class<? extends Event> evento = tipo.asSubclass(Event.class);
            String etichetta = "ev:" + listener.getClass().getSimpleName() + "." + m.getName();
            EventExecutor esecutore = EventExecutor.create(m, evento);
            EventExecutor misurato = (ascoltatore, e) -> {
                // The same executor is also called for subclasses of other registered types, so
                // events that are not of this parameter type are dropped here.
                if (!evento.isInstance(e))
                    return;
                // Asynchronous events pass 0 as the start time and are not timed on the main
                // thread's clock.
                long t = e.isAsynchronous() ? 0L : tempi.inizio();
                try {
                    esecutore.execute(ascoltatore, e);
                } finally {
                    tempi.fine(etichetta, t);
                }
            };
            Bukkit.getPluginManager().registerEvent(evento, listener, eh.priority(), misurato, plugin,
                    eh.ignoreCancelled());
        }
    }

    /**
     * Metodi da esaminare: quelli pubblici, ereditati compresi, e quelli propri
     * della classe, anche privati.
     */
    static Set<Method> metodi(Class<?> classe) {
        Method[] pubblici = classe.getMethods();
        Method[] propri = classe.getDeclaredMethods();
        // A set, because a public method declared in the class itself shows up in both arrays and
        // must be registered only once.
        Set<Method> tutti = new HashSet<>(pubblici.length + propri.length, 1f);
        Collections.addAll(tutti, pubblici);
        Collections.addAll(tutti, propri);
        return tutti;
    }
}
