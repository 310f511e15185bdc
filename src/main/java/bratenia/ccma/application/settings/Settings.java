package bratenia.ccma.application.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The program's settings, read from the bundled settings.properties beside this class (for
 * example the linear fit's profiler.conclinearfit.* values).
 */
public final class Settings {
    private static Properties values = read();

    private Settings() {
    }

    private static Properties read() {
        Properties properties = new Properties();
        try (InputStream in = Settings.class.getResourceAsStream("settings.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    /**
     * Reads the settings again.
     */
    public static synchronized void load() {
        values = read();
    }

    /**
     * The setting's text, or null when there is no such setting.
     */
    public static synchronized String getString(String key) {
        return values.getProperty(key);
    }

    public static int getInt(String key) {
        return Integer.parseInt(getString(key).trim());
    }

    public static double getDouble(String key) {
        return Double.parseDouble(getString(key).trim());
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key).trim());
    }
}
