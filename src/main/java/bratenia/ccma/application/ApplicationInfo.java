package bratenia.ccma.application;

import bratenia.ccma.application.context.ApplicationHolder;

import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * Build level, version and copyright of the program, read from the bundled
 * {@code application.properties} (through {@link ApplicationHolder}, so each can be overridden by a
 * {@code -D} system property).
 */
public final class ApplicationInfo
{
    /** How far a build is along: a milestone shows its version label instead of its number. */
    public enum BuildLevel
    {
        MILESTONE, RELEASE
    }

    private ApplicationInfo()
    {
    }

    public static BuildLevel getBuildLevel()
    {
        return BuildLevel.valueOf(property("ccma.build.level"));
    }

    /**
     * @param full whether to give all parts of the version ("1.0.0") or only major and minor ("1.0")
     */
    public static String getVersion(boolean full)
    {
        String version = property("ccma.version");
        if (!full)
        {
            String[] parts = version.split("\\.");
            version = parts.length > 1 ? parts[0] + "." + parts[1] : version;
        }
        return version;
    }

    /**
     * The name of the build shown instead of its number in a milestone build.
     *
     * @param full whether to give the whole label ("Milestone 1") or its short form ("M1")
     */
    public static String getVersionLabel(boolean full)
    {
        return property(full ? "ccma.version.label" : "ccma.version.label.short");
    }

    /** The copyright date as milliseconds since the epoch (UTC). */
    public static long getCopyrightTime()
    {
        return LocalDate.parse(property("ccma.copyright.date")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    public static String getCopyrightHolder()
    {
        return property("ccma.copyright.holder");
    }

    private static String property(String key)
    {
        return ApplicationHolder.get().getProperty(key);
    }
}
