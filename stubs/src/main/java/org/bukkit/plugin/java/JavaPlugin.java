package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;

/** Stand-in for Bukkit's plugin base class; the server creates it and calls init, then setEnabled(true). */
public abstract class JavaPlugin {
	private static final Map<Class<?>, JavaPlugin> plugins = new HashMap<>();
	private Server server;
	private File configFile;
	private FileConfiguration config;
	private boolean enabled;

	protected JavaPlugin() { plugins.put(getClass(), this); }

	public static <T extends JavaPlugin> T getPlugin(Class<T> type) { return type.cast(plugins.get(type)); }

	public final void init(Server server, File dataFolder) {
		this.server = server;
		this.configFile = new File(dataFolder, "config.yml");
	}

	public void onEnable() {}

	public final boolean isEnabled() { return enabled; }

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Disabling here only clears the flag, whereas Bukkit's setEnabled(false) also calls
		// onDisable and Bukkit calls onEnable only when the state changes, not on every call.
		if(enabled) onEnable();
	}

	public Server getServer() { return server; }

	public Command getCommand(String name) { return server.commands.get(name); }

	public FileConfiguration getConfig() {
		if(config == null) reloadConfig();
		return config;
	}

	/** Reads the jar's config.yml, then the data folder's over it. */
	public void reloadConfig() {
		config = new FileConfiguration();
		try(InputStream defaults = getClass().getResourceAsStream("/config.yml")) {
			config.load(defaults);
			if(configFile.exists()) {
				try(InputStream in = new FileInputStream(configFile)) { config.load(in); }
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Copies the jar's config.yml only when the data folder has none. */
	public void saveDefaultConfig() {
		if(configFile.exists()) return;
		configFile.getParentFile().mkdirs();
		try(InputStream defaults = getClass().getResourceAsStream("/config.yml")) {
			Files.copy(defaults, configFile.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
