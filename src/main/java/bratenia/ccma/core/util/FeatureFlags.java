package bratenia.ccma.core.util;

/**
 * Switches for features still being tried out; off unless the program is started with
 * -Dccma.features=true.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    public static boolean isEnabled() {
        return Boolean.getBoolean("ccma.features");
    }
}
