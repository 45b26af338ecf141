package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Minecraft server: it loads plugin jars, brings players online by name and IP and
 * hands console lines to plugin commands.
 */
public class Server {
	final File folder;
	final PluginManager pluginManager = new PluginManager();
	final List<Player> players = new ArrayList<>();
	public final Map<String, Command> commands = new HashMap<>();
	public final BanList bans = new BanList();
	final CommandSender console = message -> System.out.println(message.replaceAll("\u00a7.", ""));

	public Server(File folder) {
		this.folder = folder;
		Bukkit.server = this;
	}

	public PluginManager getPluginManager() { return pluginManager; }

	public CommandSender getConsoleSender() { return console; }

	public List<Player> getOnlinePlayers() { return players; }

	/** Creates and enables the main class that plugin.yml names, with data folder plugins/<name>/. */
	public JavaPlugin load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
		Map<String, Object> description;
		try(InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + description.get("name")));
		Map<String, ?> names = (Map<String, ?>) description.getOrDefault("commands", Map.of());
		for(String name : names.keySet()) commands.put(name, new Command(name, plugin));
		plugin.setEnabled(true);
		return plugin;
	}

	/** Brings a player online and fires PlayerJoinEvent; a banned name is refused. Flags: op, then permissions. */
	public Player join(String name, String ip, String... flags) throws Exception {
		if(bans.reasons.containsKey(name)) {
			System.out.println(name + " refused: " + bans.reasons.get(name));
			return null;
		}
		Player player = new Player(name, ip, Arrays.asList(flags));
		players.add(player);
		pluginManager.callEvent(new PlayerJoinEvent(player));
		return player;
	}

	/** Hands a line that starts with a command to that command's executor; false when none takes it. */
	public boolean dispatch(CommandSender sender, String line) {
		String[] words = line.trim().split(" +");
		Command command = commands.get(words[0].toLowerCase());
		if(command == null || command.executor == null || !command.plugin.isEnabled()) return false;
		return command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	/** Run in a server folder: loads plugins/*.jar, then reads "join <name> <ip> [op] [permission...]", commands and "stop". */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."));
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for(File jar : jars == null ? new File[0] : jars) server.load(jar);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null && !line.equals("stop");) {
			String[] words = line.trim().split(" +");
			if(words[0].equals("join") && words.length > 2) server.join(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
			else if(!server.dispatch(server.console, line)) System.out.println("Unknown command");
		}
		System.exit(0);
	}
}
