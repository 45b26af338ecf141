package org.bukkit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for Bukkit's name ban list: each banned name with its reason. */
public class BanList {
	public enum Type { NAME }

	public final Map<String, String> reasons = new HashMap<>();

	public void addBan(String target, String reason, Date expires, String source) { reasons.put(target, reason); }
}
