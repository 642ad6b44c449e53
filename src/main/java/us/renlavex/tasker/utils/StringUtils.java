/*
 * Null-or-blank checks and fixed-length splitting of strings.
 */
package us.renlavex.tasker.utils;

public class StringUtils {

    /** True for null or blank. */
    public static boolean isNull(String value) {
        // Whitespace-only text counts as null as well.
        return value == null || value.trim().length() == 0;
    }

    public static boolean isNotNull(String value) {
        return !isNull(value);
    }

    /** Consecutive chunks of n characters, e.g. "a1b2c3" by 2 gives "a1", "b2", "c3"; the last may be shorter. */
    public static String[] splitByNumber(String value, int n) {
        // Ceiling division sizes the array: "abcde" by 2 gives (5+1)/2 = 3 parts, "ab", "cd", "e".
        // n must be positive, because 0 throws ArithmeticException.
        String[] parts = new String[(value.length() + n - 1) / n];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = value.substring(i * n, Math.min(value.length(), (i + 1) * n));
        }
        return parts;
    }
}
