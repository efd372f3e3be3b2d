/* Stand-in for Paper's Input: only what vinfectio and the stand-in console call. */
package org.bukkit;

/** The movement keys a player holds. */
public record Input(boolean isForward, boolean isBackward, boolean isLeft, boolean isRight) {}
