/*
 * Holds an expected velocity and its tick. matches accepts readings up to two ticks later, with
 * each axis within 0.002.
 */
package ru.bradedor.vinfectio;

record VelocityImpulse(double x, double y, double z, int tick) {
    boolean matches(double velocityX, double velocityY, double velocityZ, int currentTick) {
        int age = currentTick - tick;
        return age >= 0 && age <= 2
                && Math.abs(velocityX - x) < 0.002
                && Math.abs(velocityY - y) < 0.002
                && Math.abs(velocityZ - z) < 0.002;
    }
}
