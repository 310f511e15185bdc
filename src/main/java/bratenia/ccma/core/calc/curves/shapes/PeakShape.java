package bratenia.ccma.core.calc.curves.shapes;

/**
 * A Lorentzian line on the point axis, given by its area, its centre and its full width at half
 * height, both in points.
 */
public final class PeakShape {
    private final double area;
    private final double position;
    private final double width;

    private PeakShape(double area, double position, double width) {
        this.area = area;
        this.position = position;
        this.width = width;
    }

    public static PeakShape create(double area, double position, double width) {
        return new PeakShape(area, position, width);
    }

    /**
     * The line's value at a point.
     */
    public double valueAt(double point) {
        double halfWidth = width / 2.0;
        double offset = point - position;
        return area / Math.PI * halfWidth / (offset * offset + halfWidth * halfWidth);
    }
}
