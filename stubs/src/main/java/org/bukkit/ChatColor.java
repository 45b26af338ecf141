package org.bukkit;

/** Stand-in for Bukkit's colour codes. */
public final class ChatColor {
	/** The alternate character before a colour or format code becomes the section sign. */
	public static String translateAlternateColorCodes(char alt, String text) {
		return text.replaceAll("\\Q" + alt + "\\E(?=[0-9A-FK-ORXa-fk-orx])", "\u00a7");
	}
}
