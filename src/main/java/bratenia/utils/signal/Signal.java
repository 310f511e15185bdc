package bratenia.utils.signal;

import bratenia.utils.ranges.IntRange;

/**
 * Values on a run of consecutive points, starting at a first point.
 */
public final class Signal {
    private final int first;
    private final double[] values;

    public Signal(int first, double[] values) {
        this.first = first;
        this.values = values.clone();
    }

    /**
     * The points the signal covers, first to last inclusive.
     */
    public IntRange getRange() {
        return new IntRange(first, first + values.length - 1);
    }

    /**
     * The value at a point; 0 outside the signal.
     */
    public double get(int point) {
        int index = point - first;
        return index >= 0 && index < values.length ? values[index] : 0.0;
    }

    /**
     * The sum of both signals over the union of their ranges.
     */
    public Signal plus(Signal other) {
        int start = Math.min(first, other.first);
        int end = Math.max(first + values.length, other.first + other.values.length);
        double[] sum = new double[end - start];
        for (int i = 0; i < sum.length; i++) {
            sum[i] = get(start + i) + other.get(start + i);
        }
        return new Signal(start, sum);
    }
}
