package bratenia.utils;

import java.util.Locale;

/**
 * Facts about the operating system the program runs on.
 */
public final class OsInfo
{
    private OsInfo()
    {
    }

    /** Tells whether the program runs on macOS. */
    public static boolean isMac()
    {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }
}
