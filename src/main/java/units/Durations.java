/*
 * Converts seconds to milliseconds, rounded to the nearest long: 60.0 gives 60000.
 */
package units;

public final class Durations {
    private Durations() {
    }

    public static long secondsToMillis(double seconds) {
        return Math.round(seconds * 1000.0);
    }
}
