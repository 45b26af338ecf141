/*
 * Handles the adr command by telling the sender that message settings were reloaded and then
 * re-reading them from config; returning true suppresses usage text.
 */
package creations.detector;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class command implements CommandExecutor {

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

		main plugin = main.getPlugin(main.class);

		if(command.getName().equalsIgnoreCase("adr")) {
			sender.sendMessage(detect.colorize(plugin.prefix + " &a&lReloaded &b&lmessage parameters"));
			plugin.rConfig();
		}
		return true;
	}
}
