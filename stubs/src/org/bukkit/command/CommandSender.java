/* Stand-in for Paper's CommandSender: only what vinfectio and the stand-in console call. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
    String getName();
    boolean isOp();
}
