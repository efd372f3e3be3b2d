/* Stand-in for Paper's PlayerProfile: only what vinfectio and the stand-in console call. */
package com.destroystokyo.paper.profile;

import java.util.HashSet;
import java.util.Set;

/** A player's profile with its properties (the textures property holds the skin). */
public final class PlayerProfile {
    private final Set<ProfileProperty> properties = new HashSet<>();

    public Set<ProfileProperty> getProperties() { return properties; }

    public void setProperty(ProfileProperty property) {
        properties.removeIf(old -> old.getName().equals(property.getName()));
        properties.add(property);
    }
}
