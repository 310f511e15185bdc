package bratenia.utils;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Time stamps for timing messages in the log.
 */
public final class Timing
{
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private Timing()
    {
    }

    /** Returns the message preceded by the current time of day, e.g. "[14:03:07.125] message". */
    public static String stamp(String message)
    {
        return "[" + LocalTime.now().format(FORMAT) + "] " + message;
    }
}
