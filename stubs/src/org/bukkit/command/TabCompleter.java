/* Stand-in for Paper's TabCompleter: only what vinfectio and the stand-in console call. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
