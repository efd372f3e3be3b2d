/* Stand-in for Paper's Command: only what vinfectio and the stand-in console call. */
package org.bukkit.command;

public abstract class Command {
    private final String name;
    protected Command(String name) { this.name = name; }
    public String getName() { return name; }
}
