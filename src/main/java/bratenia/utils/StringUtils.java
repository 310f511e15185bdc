package bratenia.utils;

/**
 * String helpers.
 */
public final class StringUtils
{
    private StringUtils()
    {
    }

    /** Tells whether the string is null or has no characters. */
    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }
}
