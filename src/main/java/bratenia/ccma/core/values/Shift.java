package bratenia.ccma.core.values;

import bratenia.ccma.core.model.settings.ProfileSettings;

/**
 * An immutable offset in ppm of a cluster from its library centre, and whether it is fixed. The
 * point axis runs against the ppm axis, so a shift of +n points is -n / pointsPerPpm ppm.
 */
public final class Shift {
    /**
     * No offset, not fixed.
     */
    public static final Shift DEFAULT = new Shift(0.0, false);

    private final double ppm;
    private final boolean fixed;

    private Shift(double ppm, boolean fixed) {
        this.ppm = ppm;
        this.fixed = fixed;
    }

    public static Shift of(double ppm) {
        return new Shift(ppm, false);
    }

    public static Shift create(double ppm, boolean fixed) {
        return new Shift(ppm, fixed);
    }

    public static Shift fromPoints(double points, ProfileSettings spectrum, boolean fixed) {
        return new Shift(-points / spectrum.getPointsPerPpm(), fixed);
    }

    public double getPpm() {
        return ppm;
    }

    public boolean isFixed() {
        return fixed;
    }

    public double toPoints(ProfileSettings spectrum) {
        return -ppm * spectrum.getPointsPerPpm();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Shift && ((Shift) obj).ppm == ppm && ((Shift) obj).fixed == fixed;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(ppm) * 31 + Boolean.hashCode(fixed);
    }

    @Override
    public String toString() {
        return ppm + " ppm" + (fixed ? " (fixed)" : "");
    }
}
