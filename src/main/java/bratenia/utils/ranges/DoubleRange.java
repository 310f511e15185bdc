package bratenia.utils.ranges;

/**
 * A closed range of real numbers, such as a span of spectrum points. The constructor orders its
 * ends, so the minimum is never above the maximum.
 */
public final class DoubleRange
{
    private final double min;
    private final double max;

    public DoubleRange(double a, double b)
    {
        this.min = Math.min(a, b);
        this.max = Math.max(a, b);
    }

    public double getMin()
    {
        return min;
    }

    public double getMax()
    {
        return max;
    }

    public double getLength()
    {
        return max - min;
    }

    /**
     * The smallest range holding both ranges.
     */
    public DoubleRange union(DoubleRange other)
    {
        return new DoubleRange(Math.min(min, other.min), Math.max(max, other.max));
    }

    public boolean intersects(DoubleRange other)
    {
        return min <= other.max && other.min <= max;
    }

    /**
     * The common part of both ranges, or null when they are disjoint.
     */
    public DoubleRange intersection(DoubleRange other)
    {
        return intersects(other) ? new DoubleRange(Math.max(min, other.min), Math.min(max, other.max)) : null;
    }

    /**
     * Every value this range reaches when moved by any offset between a and b (in either order):
     * with offsets from -50 to 50, [100, 120] becomes [50, 170].
     */
    public DoubleRange extend(double a, double b)
    {
        return new DoubleRange(min + Math.min(a, b), max + Math.max(a, b));
    }

    /**
     * The range with both ends rounded to the nearest integer.
     */
    public IntRange toIntRange()
    {
        return new IntRange((int) Math.round(min), (int) Math.round(max));
    }
}
