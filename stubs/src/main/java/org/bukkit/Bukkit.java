package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/** Stand-in for Bukkit's static access to the running server. */
public final class Bukkit {
	static Server server;

	public static Server getServer() { return server; }

	public static PluginManager getPluginManager() { return server.getPluginManager(); }

	/** Sends the message to each online player holding the permission. */
	public static void broadcast(String message, String permission) {
		for(Player player : server.getOnlinePlayers()) {
			if(player.hasPermission(permission)) player.sendMessage(message);
		}
	}

	public static BanList getBanList(BanList.Type type) { return server.bans; }
}
