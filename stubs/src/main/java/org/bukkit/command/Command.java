package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for a command that a plugin's plugin.yml declares. */
public class Command {
	private final String name;
	public final JavaPlugin plugin;
	public CommandExecutor executor;

	public Command(String name, JavaPlugin plugin) {
		this.name = name;
		this.plugin = plugin;
	}

	public String getName() { return name; }

	public void setExecutor(CommandExecutor executor) { this.executor = executor; }
}
