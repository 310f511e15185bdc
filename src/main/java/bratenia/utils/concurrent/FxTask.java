package bratenia.utils.concurrent;

import bratenia.utils.fx.FxThread;

/**
 * Work that must run on the FX thread and yields a value to a caller on any thread.
 */
public abstract class FxTask
{
    /** The work, run on the FX thread. */
    protected abstract Object call();

    /**
     * Runs {@link #call()} on the FX thread (at once when already on it, otherwise waiting for it)
     * and returns its value.
     */
    public Object execute()
    {
        Object[] result = new Object[1];
        FxThread.runAndWait(() -> result[0] = call());
        return result[0];
    }
}
