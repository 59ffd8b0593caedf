/*
 * Opens the same "arch" preferences MainActivity uses and reads them as strings. It parses numbers
 * itself, so bad or missing values fall back to defaults instead of failing.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the "arch" settings, where every value is stored as a string.
 */
public final class StringPicker {

    public final SharedPreferences prefs;

    public StringPicker(Context context) {
        this.prefs = context.getSharedPreferences("arch", Context.MODE_PRIVATE);
    }

    /** The first value that is not null or blank, trimmed; "" when there is none. */
    public static String firstNonEmpty(String... values) {
        for (String v : values) {
            // E.g. (null, "  ", " a ") gives "a"; null and blank elements are skipped.
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return "";
    }

    /** The value parsed as an int; def when it is missing, blank or not a number. */
    public int getInt(int def, String key) {
        try {
            // A missing key reads as "", which fails to parse. E.g. " 60 " gives 60, while "",
            // "abc" or a non-string value all give def.
            return Integer.parseInt(prefs.getString(key, "").trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Transmit time-out in seconds. */
    public int timeoutSeconds() {
        // 180 seconds when the pref is unset or unreadable.
        return getInt(180, "extPttTimeout");
    }

    /** External PTT is switched on. */
    public boolean shouldHandle() {
        return "1".equals(prefs.getString("extPttEnabled", "0"));
    }

    public void logKey(int key, String source, int action) {
        android.util.Log.i("ARCH", "key " + key + " from " + source + " action " + action);
    }
}
