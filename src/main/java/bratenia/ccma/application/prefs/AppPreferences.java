package bratenia.ccma.application.prefs;

import java.util.prefs.Preferences;

/**
 * The user's stored choices (java.util.prefs), by key. A value longer than java.util.prefs allows
 * (such as a baseline's breakpoints) is kept in parts under KEY, KEY.1, KEY.2 and so on.
 */
public final class AppPreferences {
    private static final Preferences NODE = Preferences.userRoot().node("bratenia/ccma");

    private AppPreferences() {
    }

    /**
     * The stored value, or null when none is stored.
     */
    public static String getString(String key) {
        String part = NODE.get(key, null);
        final StringBuilder value = new StringBuilder();
        for (int index = 1; part != null; index++) {
            value.append(part);
            part = NODE.get(key + "." + index, null);
        }
        return NODE.get(key, null) == null ? null : value.toString();
    }

    public static void put(String key, String value) {
        for (int index = 1; NODE.get(key + "." + index, null) != null; index++) {
            NODE.remove(key + "." + index);
        }
        final int length = Preferences.MAX_VALUE_LENGTH;
        for (int index = 0; index == 0 || index * length < value.length(); index++) {
            NODE.put(index == 0 ? key : key + "." + index,
                    value.substring(index * length, Math.min(value.length(), (index + 1) * length)));
        }
    }

    public static boolean isUnset(String key) {
        return getString(key) == null;
    }
}
