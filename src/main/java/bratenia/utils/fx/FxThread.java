package bratenia.utils.fx;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

/**
 * Runs code on the JavaFX application thread.
 */
public final class FxThread
{
    private FxThread()
    {
    }

    /**
     * Runs the code now when called on the FX thread, otherwise on the FX thread while the caller
     * waits for it to finish.
     */
    public static void run(Runnable runnable)
    {
        runAndWait(runnable);
    }

    /** Queues the code to run later on the FX thread and returns at once. */
    public static void runLater(Runnable runnable)
    {
        Platform.runLater(runnable);
    }

    /**
     * Runs the code on the FX thread and waits for it to finish; on the FX thread it runs at once.
     * A runtime exception or error thrown by the code is rethrown to the caller.
     */
    public static void runAndWait(Runnable runnable)
    {
        if(Platform.isFxApplicationThread())
        {
            runnable.run();
            return;
        }

        FutureTask<Void> task = new FutureTask<>(runnable, null);
        Platform.runLater(task);
        try
        {
            task.get();
        } catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the FX thread", e);
        } catch(ExecutionException e)
        {
            Throwable cause = e.getCause();
            if(cause instanceof RuntimeException)
            {
                throw (RuntimeException) cause;
            }
            if(cause instanceof Error)
            {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
