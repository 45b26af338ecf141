package org.bukkit.configuration.file;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for a plugin's YAML settings: each load puts its keys over those read before. */
public class FileConfiguration {
	private final Map<String, Object> values = new HashMap<>();

	public void load(InputStream in) {
		Map<String, Object> read = new Yaml().load(in);
		if(read != null) values.putAll(read);
	}

	public String getString(String path) {
		Object value = values.get(path);
		return value == null ? null : value.toString();
	}

	public int getInt(String path) { return values.get(path) instanceof Number number ? number.intValue() : 0; }

	public boolean getBoolean(String path) { return Boolean.TRUE.equals(values.get(path)); }

	public FileConfiguration options() { return this; }

	/** Defaults are read under the file's values and nothing is saved back, so there is nothing to copy. */
	public FileConfiguration copyDefaults(boolean copy) { return this; }
}
