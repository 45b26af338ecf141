/*
 * Plugin entry point that loads connection and message settings from config, validates them, opens
 * a MySQL connection, creates the table and registers the join listener and the adr command.
 * Settings live in public fields that detect and command read directly. rConfig refreshes only the
 * message fields, so database and webhook settings are read just at enable. One Connection is
 * shared: StartSQL reuses it while open and reconnects otherwise, and SendToDiscord posts alerts
 * as JSON to the configured webhook.
 */
package creations.detector;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class main extends JavaPlugin {
	private Connection connection;
	/**
	 * Set by SetWebValue and read by SendToDiscord.
	 */
	public static URL webhook;

	public String host, database, username, password, table, action, prefix, alert_message, kick_message;
	public String ban_message, alert_kick_message, alert_ban_message, alert_permission, opOrPerm;
	public String banMain_message, alert_banMain_message, web_am, web_bm, web_km, web_bmm;

	public int port;
	public boolean useWeb;

	public void onEnable() {
		loadConfig();
		SetSQLValues();
		setMessageValues();
		// checkConfig disables the plugin on failure, so then nothing is connected or registered.
		if(checkConfig()) {
			// Runs before StartSQL because the startup banner reports whether useWeb is on.
			SetWebValue();
			StartSQL("start");
			tableMake();
			getServer().getPluginManager().registerEvents(new detect(), this);
			getCommand("adr").setExecutor(new command());
		}
	}

	public void loadConfig(){
		// Merges bundled defaults and writes config.yml only if it does not exist yet.
		getConfig().options().copyDefaults(true);
		saveDefaultConfig();
	}

	/**
	 * Reloads config.yml from disk and refreshes the message settings; SQL fields and the webhook
	 * keep their enable-time values.
	 */
	public void rConfig(){
		reloadConfig();
		saveDefaultConfig();
		setMessageValues();
	}

	public void SetSQLValues(){
		host = getConfig().getString("host");
		// getInt returns 0 for a missing key, which checkConfig rejects.
		port = getConfig().getInt("port");
		database = getConfig().getString("database");
		username = getConfig().getString("username");
		password = getConfig().getString("password");
		table = getConfig().getString("table");
	}

	public void SetWebValue(){
		useWeb = getConfig().getBoolean("use-webhook");

		if(useWeb) {
			String webhookLink = getConfig().getString("webhook");
			try {
				assert webhookLink != null;
				webhook = new URL(webhookLink);
			} catch (MalformedURLException e) {
				// A malformed link turns webhooks off, so SendToDiscord does nothing from then on.
				useWeb = false;
				sendCM("&e&lError Could Not Set Webhook!", null, null, null, null);
			}
		}
	}

	public void setMessageValues(){
		action = getConfig().getString("action");
		prefix = getConfig().getString("prefix");

		alert_message = getConfig().getString("alert-message");
		alert_kick_message = getConfig().getString("alert-kick-message");
		alert_ban_message = getConfig().getString("alert-ban-message");
		alert_banMain_message = getConfig().getString("alert-banMain-message");

		kick_message = getConfig().getString("kick-message");
		ban_message = getConfig().getString("ban-message");
		banMain_message = getConfig().getString("banMain-message");
		alert_permission = getConfig().getString("alert-permission");
		opOrPerm = getConfig().getString("op-or-permission");

		web_am = getConfig().getString("web-am");
		web_bm = getConfig().getString("web-bm");
		web_bmm = getConfig().getString("web-bmm");
		web_km = getConfig().getString("web-km");
	}

	public void tableMake(){
		try {
			// One row per IP: owner UUID and Name, alt count, and comma-separated alt names.
			if (getConnection() != null) getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS " + table + "(UUID TEXT, Name TEXT, Ip TEXT, Potential_Alts int, list TEXT)").executeUpdate();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void StartSQL(String command){
		try {
			// Locked on the plugin so the open-check and connect happen as one step for concurrent
			// callers.
			synchronized (this) {
				if (getConnection() != null && !getConnection().isClosed()) {
					return;
				}
				// Loads the MySQL driver class so DriverManager can find it.
				Class.forName("com.mysql.jdbc.Driver");
				setConnection(DriverManager.getConnection("jdbc:mysql://" + this.host + ":" + this.port + "/" + this.database + "?autoReconnect=true", this.username, this.password));
				// Only "start" prints the banner; reconnects from joins pass "restart" and stay
				// silent.
				if (command.equals("start")) {
					String fifth = null;
					if (useWeb) {
						fifth = "&bWebhook&7&l: &c&lEnabled";
					}
					// sendCM joins third, first, fourth, second, giving "SQL Connected To <host>
					// With the user <username>".
					sendCM(host, username, "&bSQL Connected To &c&l", " &bWith the user &c&l", fifth);
				}
			}
		}catch (SQLException | ClassNotFoundException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Does nothing unless use-webhook was true and webhook a URL at enable. The body is JSON of the
	 * form {"content": "..."}.
	 */
	public void SendToDiscord(String content) {
		if(useWeb) {
			try {
				JsonObject jsonObject = new JsonObject();

				jsonObject.addProperty("content", content);
				HttpsURLConnection connection = (HttpsURLConnection) webhook.openConnection();
				connection.addRequestProperty("Content-Type", "application/json");
				connection.addRequestProperty("User-Agent", "Java-DiscordWebhook");
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");

				OutputStream stream = connection.getOutputStream();
				stream.write(jsonObject.toString().getBytes());
				stream.flush();
				stream.close();

				// Reading the response completes the request; an error status makes
				// HttpsURLConnection throw IOException, reported below.
				connection.getInputStream().close();
				connection.disconnect();

			} catch (IOException e) {
				sendCM("&e&lError Could Not Send Webhook!", null, null, null, null);
			}
		}
	}

	public boolean checkConfig(){
		// Any connection setting still equal to its key name, such as host "host", or a port of 0
		// fails the check.
		if(!host.equals("host") && port != 0 && !database.equals("database") && !username.equals("username") && !password.equals("password") && !table.equals("table")) {
			// An empty action would match no branch in detect.action, so it is rejected here.
			if(action.isEmpty()) {
				sendCM("&e&lPlease Check your Config File, action cannot be empty!!", null, null, null, null);
				Bukkit.getPluginManager().disablePlugin(this);
				return false;
			}
			return true;
		}else{
			sendCM("&e&lPlease Check your Config File!", null, null, null, null);
			Bukkit.getPluginManager().disablePlugin(this);
			return false;
		}
	}

	/**
	 * Prints a framed console banner; the body line is third + first + fourth + second with nulls
	 * as empty, and fifth, when given, goes on its own line above it.
	 */
	public void sendCM(String first, String second, String third, String fourth, String fifth){
		getServer().getConsoleSender().sendMessage(detect.colorize("&a&l--------------------------------------------------------------------&r"));
		getServer().getConsoleSender().sendMessage(detect.colorize("&b&lAltDetector &7&l: &eMade by &c&lExampleDev"));
		getServer().getConsoleSender().sendMessage("                                                                          ");
		if(fifth != null) getServer().getConsoleSender().sendMessage(detect.colorize(fifth));
		getServer().getConsoleSender().sendMessage(detect.colorize(Objects.toString(third, "") + first + Objects.toString(fourth, "") + Objects.toString(second, "")));
		getServer().getConsoleSender().sendMessage(detect.colorize("&a&l--------------------------------------------------------------------&r"));
	}

	public Connection getConnection() { return connection; }

	public void setConnection(Connection connection) { this.connection = connection; }
}
