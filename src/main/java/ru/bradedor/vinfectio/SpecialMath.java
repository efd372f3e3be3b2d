/*
 * Pure math helpers for a daily time window, movement impulses turned by the player's yaw, and
 * enchantment damage bonuses.
 */
package ru.bradedor.vinfectio;

import ru.bradedor.vinfectio.model.Infection;

final class SpecialMath {
    private SpecialMath() {
    }

    /**
     * Equal bounds mean the whole day. If `from` is greater than `to`, the window wraps past
     * midnight: with 23000 to 1000, times 23500 and 500 match but 12000 does not. Negative times
     * are folded into the range 0 to 23999.
     */
    static boolean daytime(long time, int from, int to) {
        long day = Math.floorMod(time, 24_000L);
        if (from == to) return true;
        return from < to ? day >= from && day < to : day >= from || day < to;
    }

    /**
     * Returns an x, y, z velocity opposite to the input direction in the frame used by `movement`.
     * Its horizontal length is the clamped push: speed 0.1 with multiplier 1 gives 0.32, and any
     * result above 0.65 is capped. The vertical value is passed through unchanged, and no input
     * yields no horizontal push.
     */
    static double[] reverseImpulse(double forward, double sideways, float yaw, double speed, double multiplier, double verticalVelocity) {
        double distance = Math.hypot(forward, sideways);
        if (distance == 0.0D) return new double[]{0.0D, verticalVelocity, 0.0D};
        double push = Math.clamp(speed * 3.2D * multiplier, 0.0D, 0.65D);
        double radians = Math.toRadians(yaw);
        double sine = Math.sin(radians);
        double cosine = Math.cos(radians);
        double worldX = sine * forward - cosine * sideways;
        double worldZ = -cosine * forward - sine * sideways;
        return new double[]{worldX * push / distance, verticalVelocity, worldZ * push / distance};
    }

    /**
     * Splits the world motion into forward and sideways parts using the yaw, zeroes each part that
     * moves toward a blocked side, and turns the rest back into world x, z. At yaw 0, forward is
     * z, so motion (0, 1) becomes (0, 0) when forward is blocked.
     */
    static double[] movement(double x, double z, float yaw, boolean blockingForward, boolean blockingBackward, boolean blockingLeft, boolean blockingRight) {
        double radians = Math.toRadians(yaw);
        double sine = Math.sin(radians);
        double cosine = Math.cos(radians);
        double forward = (-sine * x) + (cosine * z);
        double sideways = (cosine * x) + (sine * z);
        if (forward > 0.0D && blockingForward || forward < 0.0D && blockingBackward) forward = 0.0D;
        if (sideways > 0.0D && blockingLeft || sideways < 0.0D && blockingRight) sideways = 0.0D;
        return new double[]{(-sine * forward) + (cosine * sideways), (cosine * forward) + (sine * sideways)};
    }

    /**
     * Negative levels count as zero, and each enchantment adds its level times its own rate from
     * the settings.
     */
    static double enchantmentBonus(int smite, int arthropodsBane, Infection.Vulnerability settings) {
        return Math.max(0, smite) * settings.smitePerLevel
            + Math.max(0, arthropodsBane) * settings.arthropodsPerLevel;
    }
}
