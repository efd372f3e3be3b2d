/* Stand-in for Paper's PotionEffect: only what vinfectio and the stand-in console call. */
package org.bukkit.potion;

public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier, boolean isAmbient, boolean hasParticles, boolean hasIcon) {
    public boolean isInfinite() { return getDuration == -1; }

    /**
     * Paper formats this differently.
     */
    @Override
    public String toString() {
        return getType.getKey().getKey() + " " + (getAmplifier + 1) + " " + (isInfinite() ? "infinite" : getDuration / 20.0 + "s")
                + (hasParticles ? " particles" : "") + (hasIcon ? " icon" : "");
    }
}
