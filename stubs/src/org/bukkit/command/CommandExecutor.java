/* Stand-in for Paper's CommandExecutor: only what vinfectio and the stand-in console call. */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
