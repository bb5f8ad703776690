/*
 * Small string helpers. parseInt returns the fallback for any text it cannot parse, including
 * null: "12x" gives the fallback. coalesce returns the first argument that is neither null nor
 * empty: (null, "", "a") gives "a", and it gives null when none qualifies.
 */
package text;

public final class TextUtil {
    private TextUtil() {
    }

    public static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static String coalesce(String... values) {
        for (String value : values) if (!isNullOrEmpty(value)) return value;
        return null;
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
