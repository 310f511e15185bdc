package bratenia.utils.progress;

/**
 * Counts finished items of a known total and reports count/total to a progress monitor.
 */
public class ProgressCounter
{
    private final ProgressMonitor monitor;
    private final int total;
    private int count;

    public ProgressCounter(ProgressMonitor monitor, int total)
    {
        this.monitor = monitor;
        this.total = total;
    }

    /** Counts one more item as finished and reports the new progress. */
    public void increment()
    {
        count++;
        monitor.setProgress((double) count / total);
    }
}
