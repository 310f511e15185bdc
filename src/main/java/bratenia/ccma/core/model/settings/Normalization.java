package bratenia.ccma.core.model.settings;

/**
 * The spectrum's normalization: its intensity per proton at 1 mM, which scales library peaks to
 * the spectrum's heights.
 */
public final class Normalization {
    private final double value;

    private Normalization(double value) {
        this.value = value;
    }

    public static Normalization of(double value) {
        return new Normalization(value);
    }

    public double getValue() {
        return value;
    }
}
