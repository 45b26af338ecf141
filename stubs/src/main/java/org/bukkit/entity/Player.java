package org.bukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/** Stand-in for an online player; flags are "op" and the permissions it holds. */
public class Player implements CommandSender {
	private final String name;
	private final InetSocketAddress address;
	private final List<String> flags;

	public Player(String name, String ip, List<String> flags) throws UnknownHostException {
		this.name = name;
		// This stub fixes the port at 25565, whereas Bukkit's getAddress gives the client's own
		// connection address and port.
		this.address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
		this.flags = flags;
	}

	public String getName() { return name; }

	/** The UUID an offline-mode server gives this name. */
	public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

	public InetSocketAddress getAddress() { return address; }

	public boolean isOp() { return flags.contains("op"); }

	/** Ops hold every permission. */
	public boolean hasPermission(String permission) { return isOp() || flags.contains(permission); }

	public void sendMessage(String message) { System.out.println("[" + name + "] " + message); }

	public void kickPlayer(String message) {
		System.out.println(name + " kicked: " + message);
		Bukkit.getServer().getOnlinePlayers().remove(this);
	}
}
