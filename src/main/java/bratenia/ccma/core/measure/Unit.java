package bratenia.ccma.core.measure;

/**
 * The units of a spectrum's horizontal axis: chemical shift in ppm, or the point index.
 */
public enum Unit {
    PPM, PTS
}
