package bratenia.ccma.core.calc.curves.shapes;

import java.util.Arrays;

/**
 * Sums peak shapes into point arrays.
 */
public final class PeakShapeRenderer {
    private final PeakShape[] shapes;

    public PeakShapeRenderer(PeakShape[] shapes) {
        this.shapes = shapes.clone();
    }

    /**
     * Adds the sum of the shapes to every array of targets, after zeroing them when clear is set.
     */
    public void render(boolean clear, double[][] targets) {
        for (double[] target : targets) {
            if (clear) {
                Arrays.fill(target, 0.0);
            }
            for (PeakShape shape : shapes) {
                for (int point = 0; point < target.length; point++) {
                    target[point] += shape.valueAt(point);
                }
            }
        }
    }
}
