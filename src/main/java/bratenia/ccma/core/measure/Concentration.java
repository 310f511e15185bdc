package bratenia.ccma.core.measure;

/**
 * An immutable concentration in mM, marked when it came from a fit. A failed fit is carried as a
 * concentration holding an error code instead of a value.
 */
public final class Concentration {
    private final double value;
    private final boolean fitted;
    private final Double errorCode;

    private Concentration(double value, boolean fitted, Double errorCode) {
        this.value = value;
        this.fitted = fitted;
        this.errorCode = errorCode;
    }

    public static Concentration of(double value) {
        return new Concentration(value, false, null);
    }

    public static Concentration of(double value, boolean fitted) {
        return new Concentration(value, fitted, null);
    }

    public static Concentration create(double value, boolean fitted) {
        return of(value, fitted);
    }

    /**
     * A concentration that carries an error code, e.g. 4 when no compound could be fitted.
     */
    public static Concentration forError(double errorCode) {
        return new Concentration(0.0, false, errorCode);
    }

    public double getValue() {
        return value;
    }

    public boolean isFitted() {
        return fitted;
    }

    public boolean isError() {
        return errorCode != null;
    }

    public double getErrorCode() {
        return errorCode == null ? 0.0 : errorCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Concentration)) {
            return false;
        }
        Concentration other = (Concentration) obj;
        return value == other.value && fitted == other.fitted && java.util.Objects.equals(errorCode, other.errorCode);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(value, fitted, errorCode);
    }

    @Override
    public String toString() {
        return isError() ? "error " + errorCode : value + " mM" + (fitted ? " (fitted)" : "");
    }
}
