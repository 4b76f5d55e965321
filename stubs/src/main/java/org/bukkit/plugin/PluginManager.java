// Stand-in of the Paper API: the server's plug-ins and their event listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {

    private final Server server;
    private final boolean placeholderApi;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server, boolean placeholderApi) {
        this.server = server;
        this.placeholderApi = placeholderApi;
    }

    public void enablePlugin(JavaPlugin plugin, String version) {
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + version);
        plugin.setEnabled(true);
        plugin.onEnable();
    }

    public void disablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (!javaPlugin.isEnabled()) {
            return;
        }
        javaPlugin.getLogger().info("Disabling " + javaPlugin.getName());
        javaPlugin.setEnabled(false);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        javaPlugin.onDisable();
    }

    public void disablePlugins() {
        plugins.forEach(this::disablePlugin);
    }

    /** PlaceholderAPI counts as enabled when the server was started with its option. */
    public boolean isPluginEnabled(String name) {
        return (placeholderApi && name.equals("PlaceholderAPI"))
                || plugins.stream().anyMatch(plugin -> plugin.getName().equals(name) && plugin.isEnabled());
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, whereas Paper also registers non-public handlers
        // declared on the listener class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    server.printException(exception.getCause() == null ? exception : exception.getCause());
                }
            }
        }
    }

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }
}
