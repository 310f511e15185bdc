package bratenia.ccma.core.stats;

import bratenia.utils.ranges.DoubleRange;

/**
 * Statistics of Lorentzian lines.
 */
public final class PeakStatistics {

    private PeakStatistics() {
    }

    /**
     * The range centred on a Lorentzian line that holds the given share of its area. A Lorentzian
     * of full width w at half height holds 2/pi * atan(2d/w) of its area within d of its centre,
     * so a share s needs d = w/2 * tan(s * pi/2); 95% lies within about 6.35 widths.
     */
    public static DoubleRange confidenceRange(double position, double width, double share) {
        double halfRange = width / 2.0 * Math.tan(share * Math.PI / 2.0);
        return new DoubleRange(position - halfRange, position + halfRange);
    }
}
