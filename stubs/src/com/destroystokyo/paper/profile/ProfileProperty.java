/* Stand-in for Paper's ProfileProperty: only what vinfectio and the stand-in console call. */
package com.destroystokyo.paper.profile;

public record ProfileProperty(String getName, String getValue, String getSignature) {}
