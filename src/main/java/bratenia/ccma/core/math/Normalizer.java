package bratenia.ccma.core.math;

/**
 * Computes a spectrum's normalization from its points.
 */
public final class Normalizer {
    private Normalizer() {
    }

    /**
     * The spectrum's total area (the sum of its points), or 1 when that is not positive.
     */
    public static double compute(double[] spectrum) {
        double area = 0.0;
        for (double point : spectrum) {
            area += point;
        }
        return area > 0 ? area : 1.0;
    }
}
