/* Stand-in for Paper's Enchantment: only what vinfectio and the stand-in console call. */
package org.bukkit.enchantments;

public enum Enchantment { SHARPNESS, SMITE, BANE_OF_ARTHROPODS }
