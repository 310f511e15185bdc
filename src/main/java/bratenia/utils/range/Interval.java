package bratenia.utils.range;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A closed interval of real numbers, such as a region of a spectrum in ppm or points. The
 * constructor orders its ends, so the start is never above the end.
 */
public final class Interval
{
    /**
     * The interval from 0 to 1, the starting value of a new region.
     */
    public static final Interval DEFAULT = new Interval(0.0, 1.0);

    private final double start;
    private final double end;

    public Interval(double a, double b)
    {
        this.start = Math.min(a, b);
        this.end = Math.max(a, b);
    }

    public double getStart()
    {
        return start;
    }

    public double getEnd()
    {
        return end;
    }

    /**
     * The common part of both intervals, or null when they are disjoint.
     */
    public Interval intersection(Interval other)
    {
        double low = Math.max(start, other.start);
        double high = Math.min(end, other.end);
        return low <= high ? new Interval(low, high) : null;
    }

    /**
     * The integers from the rounded start to the rounded end.
     */
    public IntInterval toIntInterval()
    {
        return new IntInterval((int) Math.round(start), (int) Math.round(end));
    }

    /**
     * The intervals with every overlapping run merged into one, sorted by start.
     */
    public static Collection<Interval> simplify(Collection<Interval> intervals)
    {
        List<Interval> sorted = new ArrayList<>(intervals);
        sorted.sort(Comparator.comparingDouble(Interval::getStart));
        List<Interval> merged = new ArrayList<>();
        for(Interval interval : sorted)
        {
            Interval last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if(last != null && interval.start <= last.end)
            {
                merged.set(merged.size() - 1, new Interval(last.start, Math.max(last.end, interval.end)));
            }
            else
            {
                merged.add(interval);
            }
        }
        return merged;
    }

    /**
     * The interval as "start-end", e.g. "4.7-4.9", the form the interval fields read.
     */
    public String toShortString()
    {
        return format(start) + "-" + format(end);
    }

    private static String format(double value)
    {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Interval && ((Interval) obj).start == start && ((Interval) obj).end == end;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(start) * 31 + Double.hashCode(end);
    }

    @Override
    public String toString()
    {
        return "[" + start + ", " + end + "]";
    }
}
