package bratenia.utils.format;

import java.util.Locale;

/**
 * Number formatting for messages and logs.
 */
public final class Numbers
{
    private Numbers()
    {
    }

    /** Formats the value with the given number of decimals and a dot as decimal mark. */
    public static String format(double value, int decimals)
    {
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }
}
