package bratenia.ccma.core.model.processing.baseline;

import bratenia.ccma.core.measure.Unit;
import bratenia.ccma.core.model.processing.effects.BaselineEffect;
import bratenia.ccma.core.model.processing.effects.Effect;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.util.baseline.BaselineCorrection.Settings;
import bratenia.ccma.core.util.baseline.BaselineCorrection.SplineType;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The defaults of the baseline settings, and the baselines: linear, CMX (a spline through the
 * minimum of each window), Whittaker (breakpoints smoothed by penalised least squares) and BXR
 * (the same, reweighted so that peaks do not lift it). Each baseline is computed from the
 * spectrum without its baseline effect. Breakpoints and settings encode to text for preferences.
 */
public final class SplineDefaults {
    // Breakpoint densities of the Whittaker and BXR splines: a setting n asks for
    // 0.004 * n * (spectrum size) breakpoints (see the baseline pane).
    public static final Integer WH_LOW_BP = 1;
    public static final Integer WH_NORMAL_BP = 3;
    public static final Integer WH_HIGH_BP = 5;
    public static final Integer WH_VHIGH_BP = 10;
    public static final Integer WH_EXTREME_BP = 20;
    public static final Integer BXR_LOW_BP = 1;
    public static final Integer BXR_NORMAL_BP = 3;
    public static final Integer BXR_HIGH_BP = 5;
    public static final Integer BXR_VHIGH_BP = 10;
    public static final Integer BXR_EXTREME_BP = 20;

    // Window counts of the CMX spline.
    public static final Integer WINDOWS_LOW_BP = 8;
    public static final Integer WINDOWS_NORMAL_BP = 16;
    public static final Integer WINDOWS_HIGH_BP = 32;
    public static final Integer WINDOWS_EXTREME_BP = 64;
    public static final Integer DEFAULT_NUM_BP_WINDOWS = WINDOWS_NORMAL_BP;

    // Smoothing weights; the settings sliders work on their log10, the default in the middle.
    public static final double WHITTAKER_LAMBDA_MIN = 1.0;
    public static final double WHITTAKER_LAMBDA_MAX = 1e8;
    public static final double WHITTAKER_LAMBDA_DEFAULT = 1e4;
    public static final double BXR_LAMBDA_MIN = 1.0;
    public static final double BXR_LAMBDA_MAX = 1e8;
    public static final double BXR_LAMBDA_DEFAULT = 1e4;

    // Breakpoints per point of the spectrum for a density setting of 1.
    public static final double BREAKPOINTS_PER_POINT = 0.004;
    // Weight of a BXR breakpoint above the baseline; one below it weighs 1 - this.
    private static final double BXR_ASYMMETRY = 0.05;
    private static final int BXR_ITERATIONS = 30;
    // A breakpoint may lie this share of the spectrum size outside it and still apply.
    private static final double BREAKPOINT_MARGIN = 0.01;

    private SplineDefaults() {
    }

    /**
     * A straight baseline through the lowest point of the first and of the last twentieth of the
     * spectrum.
     */
    public static BaselineEffect linear(ProfileSettings settings) {
        final double[] data = uncorrected(settings);
        final int edge = Math.max(1, data.length / 20);
        final int first = argMin(data, 0, edge);
        final int last = argMin(data, data.length - edge, data.length);
        return new BaselineEffect(new Settings(SplineType.LINEAR),
                new double[]{first, last}, new double[]{data[first], data[last]});
    }

    /**
     * A spline through the minimum of each of the given number of windows; -1 windows picks one
     * window per 512 points, within the low and extreme counts.
     */
    public static BaselineEffect cmxSpline(ProfileSettings settings, int windows) {
        final double[] data = uncorrected(settings);
        final int count = windows == -1
                ? Math.max(WINDOWS_LOW_BP, Math.min(WINDOWS_EXTREME_BP, data.length / 512)) : windows;
        final double[][] minima = windowMinima(data, count);
        return new BaselineEffect(new Settings(SplineType.CMX_SPLINE, Map.of("spline.num.bp.windows", count)),
                minima[0], minima[1]);
    }

    /**
     * The minima of numBreakPoints windows, smoothed by penalised least squares: the smoother the
     * larger lambda is.
     */
    public static BaselineEffect whittakerSpline(ProfileSettings settings, int numBreakPoints, double lambda) {
        final double[][] minima = windowMinima(uncorrected(settings), numBreakPoints);
        final double[] weights = new double[minima[1].length];
        Arrays.fill(weights, 1.0);
        final Map<String, Object> parameters = Map.of("wh_spline.num.bp", density(numBreakPoints, settings),
                "wh_spline.lambda", lambda);
        return new BaselineEffect(new Settings(SplineType.WHITTAKER_SPLINE, parameters),
                minima[0], smooth(minima[0], minima[1], weights, lambda));
    }

    /**
     * As the Whittaker spline, refitted with breakpoints above the baseline weighing little, so
     * that peaks do not pull the baseline up.
     */
    public static BaselineEffect bxrSpline(ProfileSettings settings, int numBreakPoints, double lambda) {
        final double[][] minima = windowMinima(uncorrected(settings), numBreakPoints);
        final double[] y = minima[1];
        final double[] weights = new double[y.length];
        Arrays.fill(weights, 1.0);
        double[] z = smooth(minima[0], y, weights, lambda);
        for (int iteration = 0; iteration < BXR_ITERATIONS; iteration++) {
            boolean changed = false;
            for (int i = 0; i < y.length; i++) {
                final double weight = y[i] > z[i] ? BXR_ASYMMETRY : 1 - BXR_ASYMMETRY;
                changed |= weight != weights[i];
                weights[i] = weight;
            }
            if (!changed) {
                break;
            }
            z = smooth(minima[0], y, weights, lambda);
        }
        final Map<String, Object> parameters = Map.of("bxr_spline.num.bp", density(numBreakPoints, settings),
                "bxr_spline.lambda", lambda);
        return new BaselineEffect(new Settings(SplineType.BXR_SPLINE, parameters), minima[0], z);
    }

    /**
     * The baseline's breakpoints as "ppm,height" pairs joined by ";", the positions in ppm of the
     * given spectrum.
     */
    public static String encodeBreakpoints(BaselineEffect baseline, ProfileSettings settings) {
        return IntStream.range(0, baseline.getX().length)
                .mapToObj(i -> settings.convert(Unit.PTS, Unit.PPM, baseline.getX()[i]) + "," + baseline.getY()[i])
                .collect(Collectors.joining(";"));
    }

    /**
     * A baseline of the given settings through encoded breakpoints, placed on this spectrum by
     * their ppm; null when a breakpoint falls outside this spectrum.
     */
    public static BaselineEffect fromBreakpoints(ProfileSettings settings, String breakpoints, Settings info) {
        final String[] pairs = breakpoints.isEmpty() ? new String[0] : breakpoints.split(";");
        final double[] x = new double[pairs.length];
        final double[] y = new double[pairs.length];
        final double margin = BREAKPOINT_MARGIN * settings.getSize();
        for (int i = 0; i < pairs.length; i++) {
            final String[] pair = pairs[i].split(",");
            x[i] = settings.convert(Unit.PPM, Unit.PTS, Double.parseDouble(pair[0]));
            y[i] = Double.parseDouble(pair[1]);
            if (x[i] < -margin || x[i] > settings.getSize() - 1 + margin) {
                return null;
            }
        }
        return new BaselineEffect(info, x, y);
    }

    /**
     * The settings as "key=value" pairs joined by ";", sorted by key.
     */
    public static String encodeSettings(Map<String, ?> settings) {
        return new TreeMap<>(settings).entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(";"));
    }

    /**
     * The type's entries of encoded settings, whole numbers as Integer and others as Double; an
     * empty map for null.
     */
    public static Map<String, Object> parseSettings(SplineType type, String encoded) {
        final Map<String, Object> settings = new TreeMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String entry : encoded.split(";")) {
                final String key = entry.substring(0, entry.indexOf('='));
                final String value = entry.substring(entry.indexOf('=') + 1);
                if (key.startsWith(type.getKeyPrefix())) {
                    settings.put(key, value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : Double.valueOf(value));
                }
            }
        }
        return settings;
    }

    /**
     * The raw points run through the effect chain without its baseline effects.
     */
    private static double[] uncorrected(ProfileSettings settings) {
        double[] points = settings.getRawSpectrum().clone();
        for (Effect effect : settings.getEffectChain().getEffects()) {
            if (!(effect instanceof BaselineEffect)) {
                points = effect.apply(points, settings);
            }
        }
        return points;
    }

    /**
     * The density setting that asks for the given breakpoint count on this spectrum.
     */
    private static int density(int numBreakPoints, ProfileSettings settings) {
        return (int) Math.round(numBreakPoints / (BREAKPOINTS_PER_POINT * settings.getSize()));
    }

    private static int argMin(double[] data, int from, int to) {
        int min = from;
        for (int i = from + 1; i < to; i++) {
            if (data[i] < data[min]) {
                min = i;
            }
        }
        return min;
    }

    /**
     * The position and value of the lowest point in each of count equal windows (at least 2, at
     * most one per point).
     */
    private static double[][] windowMinima(double[] data, int count) {
        final int windows = Math.max(2, Math.min(count, data.length));
        final double[][] minima = new double[2][windows];
        for (int w = 0; w < windows; w++) {
            final int min = argMin(data, (int) ((long) w * data.length / windows),
                    (int) ((long) (w + 1) * data.length / windows));
            minima[0][w] = min;
            minima[1][w] = data[min];
        }
        return minima;
    }

    /**
     * Whittaker smoother: the z minimising sum w (y - z)^2 + lambda sum (second difference of
     * z)^2, solved as the banded system (W + lambda D'D) z = W y by Cholesky. The differences are
     * divided by the breakpoints' spacing (in units of its mean), so that a straight line costs
     * nothing however the breakpoints lie.
     */
    private static double[] smooth(double[] x, double[] y, double[] w, double lambda) {
        final int n = y.length;
        final double mean = (x[n - 1] - x[0]) / (n - 1);
        // The three bands of W + lambda D'D: diagonal, first and second off-diagonal.
        final double[] d0 = w.clone();
        final double[] d1 = new double[n];
        final double[] d2 = new double[n];
        for (int i = 0; i + 2 < n; i++) {
            final double h0 = (x[i + 1] - x[i]) / mean;
            final double h1 = (x[i + 2] - x[i + 1]) / mean;
            final double c0 = 2 / (h0 * (h0 + h1));
            final double c1 = -2 / (h0 * h1);
            final double c2 = 2 / (h1 * (h0 + h1));
            d0[i] += lambda * c0 * c0;
            d0[i + 1] += lambda * c1 * c1;
            d0[i + 2] += lambda * c2 * c2;
            d1[i] += lambda * c0 * c1;
            d1[i + 1] += lambda * c1 * c2;
            d2[i] += lambda * c0 * c2;
        }
        // L with L L' = A, as bands l0 (diagonal), l1 (L[i+1][i]), l2 (L[i+2][i]).
        final double[] l0 = new double[n];
        final double[] l1 = new double[n];
        final double[] l2 = new double[n];
        for (int i = 0; i < n; i++) {
            l0[i] = Math.sqrt(d0[i] - (i >= 1 ? l1[i - 1] * l1[i - 1] : 0) - (i >= 2 ? l2[i - 2] * l2[i - 2] : 0));
            l1[i] = (d1[i] - (i >= 1 ? l2[i - 1] * l1[i - 1] : 0)) / l0[i];
            l2[i] = d2[i] / l0[i];
        }
        final double[] z = new double[n];
        for (int i = 0; i < n; i++) {
            z[i] = (w[i] * y[i] - (i >= 1 ? l1[i - 1] * z[i - 1] : 0) - (i >= 2 ? l2[i - 2] * z[i - 2] : 0)) / l0[i];
        }
        for (int i = n - 1; i >= 0; i--) {
            z[i] = (z[i] - (i + 1 < n ? l1[i] * z[i + 1] : 0) - (i + 2 < n ? l2[i] * z[i + 2] : 0)) / l0[i];
        }
        return z;
    }
}
