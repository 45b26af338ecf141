package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's plugin manager: each listener with the plugin that registered it. */
public class PluginManager {
	public final Map<Listener, JavaPlugin> listeners = new LinkedHashMap<>();

	public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.put(listener, plugin); }

	public void disablePlugin(JavaPlugin plugin) {
		listeners.values().removeIf(owner -> owner == plugin);
		plugin.setEnabled(false);
	}

	/** Calls each @EventHandler method that takes this event. */
	public void callEvent(Object event) {
		// Handlers run in registration order here with no priority ordering, unlike Bukkit, which
		// calls them by EventPriority.
		for(Listener listener : new ArrayList<>(listeners.keySet())) {
			for(Method method : listener.getClass().getMethods()) {
				if(method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (ReflectiveOperationException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
