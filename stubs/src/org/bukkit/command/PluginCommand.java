/* Stand-in for Paper's PluginCommand: only what vinfectio and the stand-in console call. */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** A command from plugin.yml with what the plug-in sets on it. */
public final class PluginCommand extends Command {
    public final JavaPlugin plugin;
    public final String usage, permission;
    public final List<String> aliases;
    public CommandExecutor executor;
    public TabCompleter completer;
    public String permissionMessage;

    public PluginCommand(String name, JavaPlugin plugin, String usage, String permission, List<String> aliases) {
        super(name);
        this.plugin = plugin; this.usage = usage; this.permission = permission; this.aliases = aliases;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public void setPermissionMessage(String message) { permissionMessage = message; }
}
