package bratenia.utils.concurrent;

/**
 * A task with a cancelled state, run on a worker thread. Subclasses override {@link #run()} and
 * call {@code super.run()} first.
 */
public abstract class CancellableTask implements Runnable
{
    private final boolean resetOnRun;
    private volatile boolean cancelled;

    /**
     * @param cancelled The initial cancelled state.
     * @param resetOnRun Whether {@link #run()} clears the cancelled state when the task starts.
     */
    protected CancellableTask(boolean cancelled, boolean resetOnRun)
    {
        this.cancelled = cancelled;
        this.resetOnRun = resetOnRun;
    }

    /** Starts the task; clears the cancelled state when the task was created to do so. */
    @Override
    public void run()
    {
        if(resetOnRun)
        {
            cancelled = false;
        }
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }
}
