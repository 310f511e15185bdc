package bratenia.utils.ranges;

/**
 * A closed range of integers, such as a run of spectrum points or of offsets in points. The
 * constructor orders its ends, so the minimum is never above the maximum. Ranges are ordered by
 * minimum, then maximum.
 */
public final class IntRange implements Comparable<IntRange>
{
    private final int min;
    private final int max;

    public IntRange(int a, int b)
    {
        this.min = Math.min(a, b);
        this.max = Math.max(a, b);
    }

    public int getMin()
    {
        return min;
    }

    public int getMax()
    {
        return max;
    }

    public int getFirst()
    {
        return min;
    }

    public int getLast()
    {
        return max;
    }

    /**
     * The number of integers in the range.
     */
    public int getSize()
    {
        return max - min + 1;
    }

    /**
     * The range with minOffset added to its minimum and maxOffset to its maximum.
     */
    public IntRange offset(int minOffset, int maxOffset)
    {
        return new IntRange(min + minOffset, max + maxOffset);
    }

    public boolean intersects(IntRange other)
    {
        return min <= other.max && other.min <= max;
    }

    /**
     * The common part of both ranges, or null when they are disjoint.
     */
    public IntRange intersection(IntRange other)
    {
        return intersects(other) ? new IntRange(Math.max(min, other.min), Math.min(max, other.max)) : null;
    }

    /**
     * The smallest range holding both ranges.
     */
    public IntRange union(IntRange other)
    {
        return new IntRange(Math.min(min, other.min), Math.max(max, other.max));
    }

    @Override
    public int compareTo(IntRange other)
    {
        return min != other.min ? Integer.compare(min, other.min) : Integer.compare(max, other.max);
    }
}
