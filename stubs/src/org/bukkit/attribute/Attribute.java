/* Stand-in for Paper's Attribute: only what vinfectio and the stand-in console call. */
package org.bukkit.attribute;

public enum Attribute { MOVEMENT_SPEED }
