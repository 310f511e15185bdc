package bratenia.ccma.core.util.baseline;

import bratenia.ccma.core.model.processing.baseline.SplineDefaults;

import java.util.Map;
import java.util.Objects;

/**
 * The kinds of baseline correction and the settings of one correction: its type and the values of
 * its settings menu.
 */
public final class BaselineCorrection {
    private BaselineCorrection() {
    }

    /**
     * A kind of baseline. The key names the type in preferences; the key prefix starts the names
     * of the type's entries in a settings map.
     */
    public enum SplineType {
        NONE("none", "none.", "None"),
        LINEAR("linear", "linear.", "Linear"),
        CMX_SPLINE("cmx", "spline.", "CMX spline"),
        WHITTAKER_SPLINE("whittaker", "wh_spline.", "Whittaker spline"),
        BXR_SPLINE("bxr", "bxr_spline.", "BXR spline"),
        LAST_BASELINE("last", "last.", "Last baseline");

        private final String key;
        private final String keyPrefix;
        private final String displayName;

        SplineType(String key, String keyPrefix, String displayName) {
            this.key = key;
            this.keyPrefix = keyPrefix;
            this.displayName = displayName;
        }

        public String getKey() {
            return key;
        }

        public String getKeyPrefix() {
            return keyPrefix;
        }

        /**
         * The name shown to the user.
         */
        @Override
        public String toString() {
            return displayName;
        }

        /**
         * The type with the given key; NONE for null or an unknown key.
         */
        public static SplineType parse(String key) {
            for (SplineType type : values()) {
                if (type.key.equals(key)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /**
     * A baseline type with its settings (breakpoint counts as Integer, lambdas as Double). The
     * settings are held encoded, so the class saves with a spectrum and reads back with the same
     * value types.
     */
    public static final class Settings {
        private final SplineType type;
        private final String parameters;

        public Settings(SplineType type) {
            this(type, Map.of());
        }

        public Settings(SplineType type, Map<String, Object> parameters) {
            this.type = type;
            this.parameters = SplineDefaults.encodeSettings(parameters);
        }

        public SplineType getType() {
            return type;
        }

        /**
         * A new map of the settings.
         */
        public Map<String, Object> getParameters() {
            return SplineDefaults.parseSettings(type, parameters);
        }

        public Map<String, Object> getSettings() {
            return getParameters();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Settings && ((Settings) other).type == type
                    && ((Settings) other).parameters.equals(parameters);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, parameters);
        }
    }
}
