package bratenia.ccma.application.context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The edition and build flags of the running program, read from the bundled
 * {@code application.properties}; every key there can be overridden by a {@code -D} system property
 * of the same name. Batch processing is a licensed feature that this program does not hold.
 */
public final class ApplicationHolder
{
    private static final ApplicationHolder instance = new ApplicationHolder();

    private final Properties properties = new Properties();

    // Batch processing is not licensed; only a test's own call to the setter turns it on.
    private volatile boolean batchAvailable = false;

    private ApplicationHolder()
    {
        try (InputStream stream = ApplicationHolder.class.getResourceAsStream("/application.properties"))
        {
            if (stream != null)
            {
                properties.load(stream);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public static ApplicationHolder get()
    {
        return instance;
    }

    public static ApplicationHolder getInstance()
    {
        return get();
    }

    /**
     * Returns a value of application.properties, or of the system property of the same name when
     * that is set; null when neither is set.
     */
    public String getProperty(String key)
    {
        return System.getProperty(key, properties.getProperty(key));
    }

    /** Whether developer features (a baseline from another .cnx, the last baseline) are shown. */
    public boolean isDeveloperBuild()
    {
        return Boolean.parseBoolean(getProperty("ccma.developer"));
    }

    /** Whether in-house features (user-defined breakpoint locations) are shown. */
    public boolean isInternal()
    {
        return Boolean.parseBoolean(getProperty("ccma.internal"));
    }

    /** Whether the vendor edition's choices (the last baseline in the processing wizard) are shown. */
    public boolean isVendorMode()
    {
        return Boolean.parseBoolean(getProperty("ccma.vendor"));
    }

    /** The subtitle shown under the version badge; empty when there is none. */
    public String getSubtitle()
    {
        String subtitle = getProperty("ccma.subtitle");
        return subtitle == null ? "" : subtitle;
    }

    /** Whether batch processing is licensed: false in this program. */
    public boolean isBatchAvailable()
    {
        return batchAvailable;
    }

    /** For tests only: no main code calls this. */
    public void setBatchAvailable(boolean available)
    {
        this.batchAvailable = available;
    }
}
