package bratenia.utils.range;

import java.util.function.Consumer;

/**
 * A closed interval of integers, such as a run of spectrum points. The constructor orders its
 * ends, so the start is never above the end.
 */
public final class IntInterval
{
    private final int start;
    private final int end;

    public IntInterval(int a, int b)
    {
        this.start = Math.min(a, b);
        this.end = Math.max(a, b);
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }

    /**
     * The common part of both intervals, or null when they are disjoint.
     */
    public IntInterval intersection(IntInterval other)
    {
        int low = Math.max(start, other.start);
        int high = Math.min(end, other.end);
        return low <= high ? new IntInterval(low, high) : null;
    }

    /**
     * Passes every integer from the start to the end, both included.
     */
    public void forEach(Consumer<Integer> action)
    {
        for(int i = start; i <= end; i++)
        {
            action.accept(i);
        }
    }

    @Override
    public String toString()
    {
        return "[" + start + ", " + end + "]";
    }
}
