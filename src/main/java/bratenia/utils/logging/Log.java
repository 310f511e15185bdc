package bratenia.utils.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's log: static shortcuts over one java.util.logging logger.
 */
public final class Log
{
    private static final Logger LOGGER = Logger.getLogger("bratenia");

    private Log()
    {
    }

    /** Logs an informational message. */
    public static void info(String message)
    {
        LOGGER.log(Level.INFO, message);
    }

    /** Logs a message only of interest when debugging (level FINE). */
    public static void debug(String message)
    {
        LOGGER.log(Level.FINE, message);
    }

    /** Logs a general console message. */
    public static void log(String message)
    {
        LOGGER.log(Level.INFO, message);
    }

    /** Logs a general console message with the throwable that caused it. */
    public static void log(String message, Throwable thrown)
    {
        LOGGER.log(Level.INFO, message, thrown);
    }

    /** Logs an error message. */
    public static void error(String message)
    {
        LOGGER.log(Level.SEVERE, message);
    }

    /** Logs an error message with the throwable that caused it. */
    public static void error(String message, Throwable thrown)
    {
        LOGGER.log(Level.SEVERE, message, thrown);
    }

    /** Logs an error given only by its throwable. */
    public static void error(Throwable thrown)
    {
        LOGGER.log(Level.SEVERE, String.valueOf(thrown), thrown);
    }

    /** Logs an exception that was handled, as a warning with its stack trace. */
    public static void logException(Throwable thrown)
    {
        LOGGER.log(Level.WARNING, String.valueOf(thrown), thrown);
    }
}
