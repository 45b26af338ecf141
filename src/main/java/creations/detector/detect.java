/*
 * Records each joining player in a table keyed by IP address and reacts when a different name
 * joins from an IP already on file. On join it makes sure the plugin's SQL connection is open.
 * createPlayer then either inserts a fresh row or, for an unseen name, raises the Potential_Alts
 * count, appends the name to the comma-separated list and hands off to action. action reads the
 * configured action string and, by substring checks, kicks, bans, alerts the console and ops or
 * permission holders, and posts to a webhook, filling message templates through replaceV.
 */
package creations.detector;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class detect implements Listener {
	main plugin = main.getPlugin(main.class);
	/**
	 * Holds the address of the latest joining player; each join overwrites it before use.
	 */
	String ip = null;

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		// Reconnects only if the connection is missing or closed
		plugin.StartSQL("restart");
		// The connection stays null only if no connection was ever opened, and then the join is
		// not recorded.
		if (plugin.getConnection() != null) {
			ip = player.getAddress().getAddress().getHostAddress();
			createPlayer(player.getUniqueId(), player, ip);
		}
	}

	/**
	 * True when at least one row has this IP; an SQL error is printed and yields false.
	 */
	public boolean playerExists(String ip){
		try{
			PreparedStatement statement = plugin.getConnection().prepareStatement("SELECT * FROM " + plugin.table + " WHERE Ip=?");
			statement.setString(1, ip);
			ResultSet results = statement.executeQuery();
			if(results.next()) {
				  statement.close();
				  return true;
			}
			statement.close();
		}catch(SQLException e){
			e.printStackTrace();
		}
		return false;
	}

	public void createPlayer(UUID uuid, Player player, String ip){
		try{
			PreparedStatement statement = plugin.getConnection().prepareStatement("SELECT * FROM " + plugin.table + " WHERE Ip=?");
			statement.setString(1, ip);
			ResultSet results = statement.executeQuery();
			results.next();
			statement.close();

			// A new IP stores the joining player as the row's owner, with zero alts and an empty
			// list.
			if(!playerExists(ip)){
				PreparedStatement insert = plugin.getConnection().prepareStatement("INSERT INTO " + plugin.table + " (UUID, Name, Ip, Potential_Alts, list) VALUES (?,?,?,?,?)");
				insert.setString(1, uuid.toString());
				insert.setString(2, player.getName());
				insert.setString(3, ip);
				insert.setInt(4, 0);
				insert.setString(5, "");
				insert.executeUpdate();
				insert.close();
			}
			else{
				PreparedStatement get = plugin.getConnection().prepareStatement("SELECT * FROM " + plugin.table + " WHERE Ip=?");
				get.setString(1, ip);
				ResultSet getR = get.executeQuery();
				// Only the first matching row is read; its Name is the player first stored for
				// this IP, since no update here changes it.
				getR.next();

				int potentialAlts = getR.getInt("Potential_Alts");
				String altList = getR.getString("list");
				String name = getR.getString("Name");
				get.close();

				String playerName = player.getName();
				// A different name joining from a known IP is treated as an alt
				if(!playerName.equals(name)) {
					// Whole names are matched in the comma list, so "Al" is not listed by "Alex"
					if(!(", " + altList + ", ").contains(", " + playerName + ", ")) {
						PreparedStatement update = plugin.getConnection().prepareStatement("UPDATE " + plugin.table + " SET Potential_Alts=?,list=? WHERE Ip=?");
						// Example: a row with 1 alt and list "Bob" becomes 2 and "Bob, Carol" when
						// Carol joins.
						update.setInt(1, potentialAlts + 1);
						// The first alt is stored with no leading separator, so the list reads "A,
						// B, C".
						if(altList.equals("")) {
							update.setString(2, playerName);
						}
						else {
							update.setString(2, altList + ", " + playerName);
						}
						update.setString(3, ip);
						update.executeUpdate();
						update.close();
					}
					// Runs on every join by a differing name, even one already listed; name is the
					// owner on file.
					action(player, name);
				}
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	/**
	 * Translates &-prefixed codes such as &a into Minecraft color codes.
	 */
	public static String colorize(String message) { return ChatColor.translateAlternateColorCodes('&', message); }

	/**
	 * Each branch tests plugin.action by substring, so one setting can trigger several branches;
	 * with both kick and ban present, the kick branch runs and then the ban branch.
	 */
	public void action(Player player, String name){
		String actionGet = plugin.action;
		String prefix = plugin.prefix;

		if(actionGet.contains("kick")){
			String alert_message = replaceV(plugin.alert_kick_message, prefix, name, player);
			if(actionGet.contains("alert-k")) {
				plugin.getServer().getConsoleSender().sendMessage(alert_message);
				if(plugin.opOrPerm.equals("op")) { sendToOps(alert_message); }
				else if(plugin.opOrPerm.equals("permission")) { Bukkit.broadcast(alert_message, plugin.alert_permission); }
			}

			if(actionGet.contains("web-km")) {
				String web_alert = replaceV(plugin.web_km, prefix, name, player);
				plugin.SendToDiscord(web_alert);
			}
			String kickMessage = replaceV(plugin.kick_message, prefix, name, player);
			player.kickPlayer(kickMessage);
		}

		if(actionGet.contains("ban")) {
			String alert_message = replaceV(plugin.alert_ban_message, prefix, name, player);
			// A setting containing "web-bmm" also contains "web-bm", so both webhooks fire.
			if(actionGet.contains("web-bm")) {
				String web_alert = replaceV(plugin.web_bm, prefix, name, player);
				plugin.SendToDiscord(web_alert);
			}

			if(actionGet.contains("alert-b")) {
				plugin.getServer().getConsoleSender().sendMessage(alert_message);
				if (plugin.opOrPerm.equals("op")) {
					sendToOps(alert_message);
				} else if (plugin.opOrPerm.equals("permission")) {
					Bukkit.broadcast(alert_message, plugin.alert_permission);
				}
			}

			String banMessage = replaceV(plugin.ban_message, prefix, name, player);
			// With main, the name first stored for this IP is banned too, using the banMain
			// templates.
			if(actionGet.contains("main")) {
				if(actionGet.contains("alert-b")) {
					String alert_main = replaceV(plugin.alert_banMain_message, prefix, name, player);
					plugin.getServer().getConsoleSender().sendMessage(alert_main);
					if (plugin.opOrPerm.equals("op")) {
						sendToOps(alert_main);
					} else if (plugin.opOrPerm.equals("permission")) {
						Bukkit.broadcast(alert_main, plugin.alert_permission);
					}
				}
				if(actionGet.contains("web-bmm")) {
					String web_alert = replaceV(plugin.web_bmm, prefix, name, player);
					plugin.SendToDiscord(web_alert);
				}
				String banMainMessage = replaceV(plugin.banMain_message, prefix, name, player);
				// A null expiry makes the ban permanent; the last argument is the recorded ban
				// source.
				Bukkit.getBanList(BanList.Type.NAME).addBan(name, banMainMessage, null, "Alt Detector");
			}
			// The joining name is banned and then kicked with the same text, so a rejoin is
			// refused.
			Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), banMessage, null, "Alt Detector");
			player.kickPlayer(banMessage);
		}

		// Unlike the kick and ban alerts, this one always reaches the console when the branch
		// runs, with no extra alert flag.
		if(actionGet.contains("alert-message")) {
			String alert_message = replaceV(plugin.alert_message, prefix, name, player);
			plugin.getServer().getConsoleSender().sendMessage(alert_message);
			if(actionGet.contains("web-am")) {
				String web_alert = replaceV(plugin.web_am, prefix, name, player);
				plugin.SendToDiscord(web_alert);
			}

			if(plugin.opOrPerm.equals("op")) {
				sendToOps(alert_message);
			}
			else if(plugin.opOrPerm.equals("permission")) {
				Bukkit.broadcast(alert_message, plugin.alert_permission);
			}
		}
	}

	/**
	 * Fills [alt-player] with the joining name, [prefix] with the configured prefix and [player]
	 * with the name on file, then translates colors. Example: "[player] alt: [alt-player]" with
	 * Bob on file and Carol joining gives "Bob alt: Carol".
	 */
	public String replaceV(String value, String prefix, String name, Player player){
		value = value.replace("[alt-player]", player.getName());
		value = value.replace("[prefix]", prefix);
		value = value.replace("[player]", name);
		value = colorize(value);
		return value;
	}

	/**
	 * Reaches online operators only; used when op-or-permission is "op".
	 */
	public void sendToOps(String message){
		for (Player player : Bukkit.getServer().getOnlinePlayers()) { if (player.isOp()) { player.sendMessage(message); } }
	}
}
