package bratenia.ccma.testutil;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the FX toolkit once for the tests (headless Monocle, see the pom) and runs code on it.
 */
public final class Fx {
    private static boolean started;

    private Fx() {
    }

    public static synchronized void start() {
        if (!started) {
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyRunning) {
                // started by another test class
            }
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    /** Runs the call on the FX thread and waits up to 30 seconds for its value. */
    public static <T> T call(Callable<T> call) throws Exception {
        start();
        if (Platform.isFxApplicationThread()) {
            return call.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void run(Runnable runnable) throws Exception {
        call(() -> {
            runnable.run();
            return null;
        });
    }
}
