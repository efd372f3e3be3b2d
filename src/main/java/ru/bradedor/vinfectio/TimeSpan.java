/*
 * Parses, formats and converts durations held as milliseconds. parse accepts one or more
 * number-unit parts with English or Cyrillic unit names. format writes a value back in the largest
 * unit that divides it exactly.
 */
package ru.bradedor.vinfectio;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeSpan {
    /**
     * Ten years of 365 days, which is 315,360,000,000 ms.
     */
    public static final long MAX = 3650L * 24 * 60 * 60 * 1000;
    private static final Pattern PART = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*(ms|мс|seconds?|secs?|сек|s|с|minutes?|mins?|мин|m|м|hours?|h|ч|days?|дн|d|д)");

    private TimeSpan() {
    }

    public static long parse(String raw) {
        String value = raw.toLowerCase(Locale.ROOT).trim();
        // Only a bare "0" yields zero; "0s" fails the total < 1 check below.
        if (value.equals("0")) return 0;
        var matcher = PART.matcher(value);
        double total = 0;
        int end = 0;
        while (matcher.find()) {
            // Text between parts must be blank, so "1h x 30m" is rejected while "1h 30m" is
            // accepted.
            if (!value.substring(end, matcher.start()).isBlank()) throw invalid();
            end = matcher.end();
            long unit = switch (matcher.group(2)) {
                case "ms", "мс" -> 1;
                case "s", "с", "sec", "secs", "second", "seconds", "сек" -> 1_000;
                case "m", "м", "min", "mins", "minute", "minutes", "мин" -> 60_000;
                case "h", "ч", "hour", "hours" -> 3_600_000;
                // Every other unit the pattern allows is a day.
                default -> 86_400_000;
            };
            // A comma is read as a decimal point, so "1,5h" adds 5,400,000 ms.
            total += Double.parseDouble(matcher.group(1).replace(',', '.')) * unit;
        }
        if (end == 0 || !value.substring(end).isBlank() || !Double.isFinite(total) || total < 1
                || total > MAX) throw invalid();
        return Math.round(total);
    }

    public static long positive(String value) {
        long parsed = parse(value);
        if (parsed < 1000) {
            throw new IllegalArgumentException(Messages.text("time-span-the-minimum-duration-is-1s"));
        }
        return parsed;
    }

    public static int ticks(long milliseconds) {
        // Rounds up to whole 50 ms ticks, with at least one tick: 120 ms gives 3, and 0 gives 1.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1, (milliseconds + 49) / 50));
    }

    public static String format(long milliseconds) {
        if (milliseconds == 0) return Messages.text("time-span-0-manual");
        // Picks the largest unit that divides evenly: 5,400,000 gives "90m", and 1,500 gives
        // "1500ms".
        if (milliseconds % 86_400_000 == 0) return milliseconds / 86_400_000 + "d";
        if (milliseconds % 3_600_000 == 0) return milliseconds / 3_600_000 + "h";
        if (milliseconds % 60_000 == 0) return milliseconds / 60_000 + "m";
        if (milliseconds % 1000 == 0) return milliseconds / 1000 + "s";
        return milliseconds + "ms";
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException(Messages.text("time-span-time-10s-5m-2h-3d-or-1h30m-maximum-3650d"));
    }
}
