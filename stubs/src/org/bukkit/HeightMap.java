/* Stand-in for Paper's HeightMap: only what vinfectio and the stand-in console call. */
package org.bukkit;

public enum HeightMap { MOTION_BLOCKING }
