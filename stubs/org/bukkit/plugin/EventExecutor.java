// Stand-in for Paper's API: calls one event handler.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

@FunctionalInterface
public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;

    /** Calls the handler method by reflection, for events of the given class. */
    static EventExecutor create(Method method, Class<? extends Event> eventClass) {
        method.setAccessible(true);
        return (listener, event) -> {
            if (!eventClass.isInstance(event)) return;
            try {
                method.invoke(listener, event);
            } catch (InvocationTargetException e) {
                throw new EventException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new EventException(e);
            }
        };
    }
}
