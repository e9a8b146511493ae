// Stand-in for Bukkit's PluginManager: the installed plugins by name, and the event handlers of their listeners.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Collection<JavaPlugin> getPlugins() {
        return plugins.values();
    }

    public void addPlugin(JavaPlugin plugin) {
        plugins.put(plugin.getDescription().getName(), plugin);
    }

    /**
     * Each @EventHandler method of the listener will receive the events of its parameter's type
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin is ignored; Bukkit's own manager refuses one that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(new SimpleEntry<>(listener, method));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.getValue().getAnnotation(EventHandler.class).priority()));
    }

    /**
     * Calls the handlers of that event, in the order of their priorities; one that ignores cancelled events
     * is skipped once the event is cancelled
     */
    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Map.Entry<Listener, Method> handler : handlers) {
            // Bukkit checks any Cancellable event, not only chat.
            boolean cancelled = event instanceof AsyncPlayerChatEvent && ((AsyncPlayerChatEvent) event).isCancelled();
            if (handler.getValue().getParameterTypes()[0].isInstance(event)
                    && !(cancelled && handler.getValue().getAnnotation(EventHandler.class).ignoreCancelled())) {
                handler.getValue().invoke(handler.getKey(), event);
            }
        }
    }
}
