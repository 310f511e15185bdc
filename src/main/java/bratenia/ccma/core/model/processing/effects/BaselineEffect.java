package bratenia.ccma.core.model.processing.effects;

import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.util.baseline.BaselineCorrection;
import bratenia.ccma.core.util.baseline.BaselineCorrection.SplineType;

import java.util.Arrays;
import java.util.Objects;

/**
 * A baseline subtracted from the spectrum: a curve through breakpoints (positions in points,
 * heights in intensity), straight for a linear baseline and a natural cubic spline otherwise,
 * continued straight beyond the outer breakpoints. It keeps the settings it was made with.
 */
public final class BaselineEffect implements Effect {
    private final BaselineCorrection.Settings info;
    private final double[] x;
    private final double[] y;

    /**
     * @param x The breakpoint positions in points, ascending.
     * @param y The baseline at each breakpoint.
     */
    public BaselineEffect(BaselineCorrection.Settings info, double[] x, double[] y) {
        this.info = info;
        this.x = x;
        this.y = y;
    }

    public BaselineCorrection.Settings getInfo() {
        return info;
    }

    public double[] getX() {
        return x;
    }

    public double[] getY() {
        return y;
    }

    @Override
    public double[] apply(double[] points, ProfileSettings settings) {
        final int n = x.length;
        final double[] m = new double[n];
        if (n > 2 && info.getType() != SplineType.LINEAR) {
            secondDerivatives(m);
        }
        final double[] result = new double[points.length];
        int k = 0;
        for (int i = 0; i < points.length; i++) {
            double base = 0;
            if (n == 1) {
                base = y[0];
            } else if (n > 1) {
                while (k < n - 2 && i > x[k + 1]) {
                    k++;
                }
                final double h = x[k + 1] - x[k];
                if (i < x[0]) {
                    base = y[0] + (i - x[0]) * ((y[1] - y[0]) / h - h * m[1] / 6);
                } else if (i > x[n - 1]) {
                    base = y[n - 1] + (i - x[n - 1]) * ((y[n - 1] - y[n - 2]) / h + h * m[n - 2] / 6);
                } else {
                    final double a = (x[k + 1] - i) / h;
                    final double b = 1 - a;
                    base = a * y[k] + b * y[k + 1] + ((a * a * a - a) * m[k] + (b * b * b - b) * m[k + 1]) * h * h / 6;
                }
            }
            result[i] = points[i] - base;
        }
        return result;
    }

    /**
     * Fills m with the natural cubic spline's second derivatives at the breakpoints (zero at both
     * ends), solving the tridiagonal system.
     */
    private void secondDerivatives(double[] m) {
        final int n = x.length;
        final double[] diagonal = new double[n];
        final double[] rhs = new double[n];
        for (int i = 1; i < n - 1; i++) {
            final double h0 = x[i] - x[i - 1];
            final double h1 = x[i + 1] - x[i];
            diagonal[i] = 2 * (h0 + h1);
            rhs[i] = 6 * ((y[i + 1] - y[i]) / h1 - (y[i] - y[i - 1]) / h0);
            if (i > 1) {
                final double factor = h0 / diagonal[i - 1];
                diagonal[i] -= factor * h0;
                rhs[i] -= factor * rhs[i - 1];
            }
        }
        for (int i = n - 2; i >= 1; i--) {
            m[i] = (rhs[i] - (x[i + 1] - x[i]) * m[i + 1]) / diagonal[i];
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BaselineEffect && ((BaselineEffect) other).info.equals(info)
                && Arrays.equals(((BaselineEffect) other).x, x) && Arrays.equals(((BaselineEffect) other).y, y);
    }

    @Override
    public int hashCode() {
        return Objects.hash(info, Arrays.hashCode(x), Arrays.hashCode(y));
    }
}
