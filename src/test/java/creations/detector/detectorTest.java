/*
 * Runs the plugin end to end on the stub Server: each test writes a config.yml into a fresh
 * temporary server folder, loads target/classes as the plugin jar, brings players online with
 * Server.join, then checks captured standard output and the alts table of a local MySQL database.
 * setUp sends System.out into a buffer and drops the table before each test, so each test sees
 * only its own output and rows. tearDown restores the console. A test that calls start twice gets
 * a new Server each time, and Bukkit's static server then points to the newer one.
 */
package creations.detector;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

import discord.Webhook;

/** Starts the plugin through the stand-in server's load, as a server does, against the test database. */
public class detectorTest {
	/**
	 * Database settings that setUp also connects with; tests append keys such as action after
	 * them.
	 */
	static final String SQL = "host: localhost\nport: 3306\ndatabase: altdetector\nusername: alt\npassword: altpass\ntable: alts\n";
	static final String IP = "203.0.113.7";
	final PrintStream console = System.out;
	/**
	 * Receives all printed output: the stub console, each player's "[name] message", kicks,
	 * refused joins and the webhook stub.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	Connection db;
	Server server;
	File config;

	@Before
	public void setUp() throws Exception {
		// UTF-8 is named here and in out() so that the section sign of colour codes reads back
		// unchanged.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/altdetector", "alt", "altpass");
		// Dropping the table means any table that rows() later finds was created by the plugin.
		db.createStatement().execute("DROP TABLE IF EXISTS alts");
	}

	@After
	public void tearDown() throws Exception {
		System.setOut(console);
		db.close();
	}

	/** Loads the plugin in a new server folder whose config.yml holds these lines, or none when null. */
	main start(String lines) throws Exception {
		// A new folder per call keeps an earlier start's config.yml from carrying over.
		File folder = Files.createTempDirectory("server").toFile();
		config = new File(folder, "plugins/AltDetector/config.yml");
		if(lines != null) {
			config.getParentFile().mkdirs();
			Files.writeString(config.toPath(), lines);
		}
		// A new Server starts with no players, bans or commands.
		server = new Server(folder);
		// The class loader reads plugin.yml and classes from the build directory, as it would from
		// a jar.
		return (main) server.load(new File("target/classes"));
	}

	/** A port that nothing listens on. */
	int closedPort() throws Exception {
		// The port is bound and then released, so connections to it are expected to fail.
		try(ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
	}

	String out() throws Exception { return out.toString("UTF-8"); }

	String rows() throws Exception {
		StringBuilder rows = new StringBuilder();
		ResultSet results = db.createStatement().executeQuery("SELECT * FROM alts");
		while(results.next()) {
			for(int column = 1; column <= 5; column++) rows.append(results.getString(column)).append(column < 5 ? " " : ";");
		}
		return rows.toString();
	}

	@Test
	public void placeholderOrEmptyActionConfigDisablesThePlugin() throws Exception {
		main plugin = start(null);
		assertTrue(config.exists());
		// With no file, the plugin is expected to write its default config.yml, report it and
		// disable itself, leaving no listeners and no executor for adr.
		assertTrue(out().contains("\nPlease Check your Config File!\n"));
		assertFalse(out().contains("null"));
		assertFalse(plugin.isEnabled());
		assertTrue(server.getPluginManager().listeners.isEmpty());
		assertNull(server.commands.get("adr").executor);

		// The buffer is not reset, so checks after the second start also see the first start's
		// output.
		plugin = start(SQL + "action: ''\n");
		assertTrue(out().contains("Please Check your Config File, action cannot be empty!!"));
		assertFalse(plugin.isEnabled());
	}

	@Test
	public void validSettingsConnectAndCreateTheTable() throws Exception {
		assertTrue(start(SQL).isEnabled());
		assertTrue(out().contains("SQL Connected To localhost With the user alt\n"));
		assertEquals("", rows());

		// An unreachable database port is expected to leave the plugin enabled.
		assertTrue(start(SQL.replace("3306", "" + closedPort())).isEnabled());
	}

	@Test
	public void joinsFromOneIpAreTrackedInOneRow() throws Exception {
		start(SQL);
		// The stub's offline-mode UUID for "First" forms the first column.
		String first = server.join("First", IP).getUniqueId() + " First " + IP;
		assertEquals(first + " 0 ;", rows());
		server.join("Second", IP);
		assertEquals(first + " 1 Second;", rows());
		server.join("Third", IP);
		assertEquals(first + " 2 Second, Third;", rows());
		out.reset();
		// A rejoin by the row's own player changes nothing and prints nothing.
		server.join("First", IP);
		assertEquals(first + " 2 Second, Third;", rows());
		assertEquals("", out());

		server.join("Six", "2001:db8::6");
		server.join("Four", "2001:db8::4");
		// Java prints IPv6 addresses uncompressed, so "2001:db8::4" is stored as
		// 2001:db8:0:0:0:0:0:4, and a different address gets its own row.
		assertTrue(rows().endsWith(" Four 2001:db8:0:0:0:0:0:4 0 ;"));
	}

	@Test
	public void alertMessageReachesConsoleAndOpsOrPermissionHolders() throws Exception {
		String alert = "alert-message: '[prefix] &c[alt-player] of [player]'\nprefix: P\nalert-permission: alt.see\n";
		start(SQL + alert);
		server.join("Admin", "198.51.100.1", "op");
		server.join("Mod", "198.51.100.2", "alt.see");
		server.join("Main", IP);
		server.join("Alt", IP);
		// The stub console strips "§c" but the op's line keeps it; Mod holds the permission but
		// still gets nothing in the default mode.
		assertTrue(out().contains("\nP Alt of Main\n[Admin] P \u00a7cAlt of Main\n"));
		assertFalse(out().contains("[Mod]"));

		start(SQL + alert + "op-or-permission: permission\n");
		server.join("Mod", "198.51.100.2", "alt.see");
		server.join("Guest", "198.51.100.3");
		// Main does not join this server; the table still holds its row from the first start, and
		// Alt, already listed there, is expected to raise the alert again.
		server.join("Alt", IP);
		assertTrue(out().contains("[Mod] P \u00a7cAlt of Main"));
		assertFalse(out().contains("[Guest]"));
	}

	@Test
	public void kickActionKicksTheAltAndAlerts() throws Exception {
		start(SQL + "action: kick alert-k\nkick-message: 'bye [alt-player]'\nalert-kick-message: '[alt-player] kicked for [player]'\n");
		server.join("Admin", "198.51.100.1", "op");
		server.join("Main", IP);
		Player alt = server.join("Alt", IP);
		// Expected order: console alert, op alert, then the kick, which takes Alt off the online
		// list.
		assertTrue(out().contains("\nAlt kicked for Main\n[Admin] Alt kicked for Main\nAlt kicked: bye Alt\n"));
		assertFalse(server.getOnlinePlayers().contains(alt));
	}

	@Test
	public void banActionBansTheAltAndWithMainTheStoredName() throws Exception {
		String messages = "ban-message: 'alt of [player]'\nbanMain-message: 'main of [alt-player]'\nalert-banMain-message: 'both [player] [alt-player]'\n";
		start(SQL + messages + "action: ban alert-b\n");
		server.join("Main", IP);
		Player alt = server.join("Alt", IP);
		assertEquals("{Alt=alt of Main}", server.bans.reasons.toString());
		assertFalse(server.getOnlinePlayers().contains(alt));
		// The name ban makes join refuse Alt and return null.
		assertNull(server.join("Alt", IP));
		assertTrue(out().contains("Alt refused: alt of Main"));

		// The new server has no bans, while the table keeps Main's row, so Other's join is
		// expected to ban both Other and the stored main name.
		start(SQL + messages + "action: ban main alert-b\n");
		server.join("Other", IP);
		assertEquals("main of Other", server.bans.reasons.get("Main"));
		assertEquals("alt of Main", server.bans.reasons.get("Other"));
		assertTrue(out().contains("\nboth Main Other\n"));
	}

	@Test
	public void webAmPostsTheAlertToTheWebhook() throws Exception {
		// Port 0 takes any free port; the HTTPS key comes from the keyStore system property.
		HttpsServer hook = Webhook.start(0);
		try {
			start(SQL + "action: alert-message web-am\nuse-webhook: true\nwebhook: https://localhost:" + hook.getAddress().getPort() + "/api/webhooks/1/x\nweb-am: '[alt-player] alt of [player]'\n");
			assertTrue(out().contains("\nWebhook: Enabled\n"));
			server.join("Main", IP);
			server.join("Alt", IP);
			assertTrue(out().contains("\nwebhook: Alt alt of Main\n"));
		} finally {
			hook.stop(0);
		}
	}

	@Test
	public void webhookErrorsAreReported() throws Exception {
		String web = SQL + "action: alert-message web-am\nalert-message: '[alt-player] alert'\nuse-webhook: true\nwebhook: ";
		start(web + "not a url\n");
		// A malformed webhook URL is expected to be reported while alerts still go to ops.
		assertTrue(out().contains("\nError Could Not Set Webhook!\n"));
		assertFalse(out().contains("Webhook: Enabled"));
		server.join("Admin", "198.51.100.1", "op");
		server.join("Main", IP);
		server.join("Alt", IP);
		assertTrue(out().contains("[Admin] Alt alert\n"));

		start(web + "https://localhost:" + closedPort() + "/x\n");
		server.join("Main", IP);
		server.join("Alt", IP);
		// A failed POST is reported, yet the console alert still prints.
		assertTrue(out().contains("\nError Could Not Send Webhook!\n"));
		assertTrue(out().contains("\nAlt alert\n"));
	}

	@Test
	public void adrReloadsTheMessageSettings() throws Exception {
		start(SQL + "action: alert-message\n");
		// The rewritten file changes both the table and the action; the rows check shows the
		// reload changes the messages and action but joins still write to alts.
		Files.writeString(config.toPath(), SQL.replace("alts", "other") + "action: kick\nkick-message: 'new [alt-player]'\n");
		assertTrue(server.dispatch(server.getConsoleSender(), "adr"));
		assertTrue(out().contains("[AltDetector] Reloaded message parameters\n"));
		server.join("Main", IP);
		server.join("Alt", IP);
		assertTrue(out().contains("Alt kicked: new Alt\n"));
		assertTrue(rows().endsWith(" Main " + IP + " 1 Alt;"));
	}
}
