/* Stand-in for Paper's Event: only what vinfectio and the stand-in console call. */
package org.bukkit.event;

/** Every stand-in event can be cancelled; handlers with ignoreCancelled skip a cancelled one. */
public abstract class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
