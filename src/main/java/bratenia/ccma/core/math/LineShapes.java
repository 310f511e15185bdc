package bratenia.ccma.core.math;

import bratenia.ccma.core.calc.curves.shapes.PeakShape;
import bratenia.utils.signal.Signal;

/**
 * Builds line shapes as signals on the point axis.
 */
public final class LineShapes {
    /**
     * How many widths a line reaches on each side of its centre.
     */
    private static final double REACH = 10.0;

    private LineShapes() {
    }

    /**
     * A Lorentzian line of the given area and full width at half height (points), sampled from
     * REACH widths below its centre to REACH widths above it, and not below point 0.
     */
    public static Signal createLine(double position, double area, double width) {
        int first = Math.max(0, (int) Math.floor(position - REACH * width));
        int last = Math.max(first, (int) Math.ceil(position + REACH * width));
        PeakShape shape = PeakShape.create(area, position, width);
        double[] values = new double[last - first + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = shape.valueAt(first + i);
        }
        return new Signal(first, values);
    }
}
