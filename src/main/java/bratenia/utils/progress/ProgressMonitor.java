package bratenia.utils.progress;

/**
 * Receives the progress of a long task.
 */
public interface ProgressMonitor
{
    /** @param progress The share done, from 0 to 1. */
    void setProgress(double progress);
}
