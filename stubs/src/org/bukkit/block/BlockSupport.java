/* Stand-in for Paper's BlockSupport: only what vinfectio and the stand-in console call. */
package org.bukkit.block;

public enum BlockSupport { FULL }
