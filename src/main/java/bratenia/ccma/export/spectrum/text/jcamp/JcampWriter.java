/*
 * Turns a ProfileSettings spectrum into JCAMP-DX text. write reads the points and frequency,
 * derives the Hz axis and an integer intensity scale, and builds every header and data line in one
 * StringBuilder through line and format. It then hands the whole text to the writer in one call
 * and neither flushes nor closes it.
 */
package bratenia.ccma.export.spectrum.text.jcamp;

import bratenia.ccma.core.measure.Unit;
import bratenia.ccma.core.model.settings.ProfileSettings;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Writes a processed spectrum as JCAMP-DX 5.01 (NMR SPECTRUM) with the X axis in Hz and the
 * intensities as integers in ##XYDATA=(X++(Y..Y)) form.
 */
public final class JcampWriter {
    /**
     * Values per data line.
     */
    private static final int CHUNK = 10;
    /**
     * The largest integer intensity written; YFACTOR scales it back.
     */
    private static final double MAX_INT = 1.0e9;

    private JcampWriter() {
    }

    /**
     * The source path supplies only its file name, used for TITLE and ORIGIN.
     */
    public static void write(Writer writer, ProfileSettings settings, Path source) throws IOException {
        double[] points = settings.getSpectrum();
        double frequency = settings.getFrequency();
        int count = points.length;
        // Each end point is converted from points to ppm and multiplied by the frequency for the
        // Hz axis. deltaX is the even step between the ends, and 0 for a single point.
        double firstX = settings.convert(Unit.PTS, Unit.PPM, 0) * frequency;
        double lastX = settings.convert(Unit.PTS, Unit.PPM, count - 1) * frequency;
        double deltaX = count > 1 ? (lastX - firstX) / (count - 1) : 0.0;
        double largest = 0.0;
        for (double point : points) {
            largest = Math.max(largest, Math.abs(point));
        }
        // The largest magnitude maps to 1e9. A largest of 5.0 gives yFactor 5e-9, so a point of
        // 2.5 is written as 5e8. An all-zero spectrum keeps 1.0, so the division below never
        // divides by zero.
        double yFactor = largest > 0 ? largest / MAX_INT : 1.0;

        String name = source.getFileName().toString();
        StringBuilder out = new StringBuilder();
        line(out, "##TITLE=" + name);
        line(out, "##JCAMP-DX=5.01");
        line(out, "##DATA TYPE=NMR SPECTRUM");
        line(out, "##DATA CLASS=XYDATA");
        line(out, "##ORIGIN=" + name);
        line(out, "##OWNER=");
        line(out, "##.OBSERVE FREQUENCY=" + format(frequency));
        line(out, "##.OBSERVE NUCLEUS=^1H");
        line(out, "##XUNITS=HZ");
        line(out, "##YUNITS=ARBITRARY UNITS");
        line(out, "##XFACTOR=1");
        line(out, "##YFACTOR=" + yFactor);
        line(out, "##FIRSTX=" + format(firstX));
        line(out, "##LASTX=" + format(lastX));
        line(out, "##DELTAX=" + format(deltaX));
        line(out, "##NPOINTS=" + count);
        line(out, "##FIRSTY=" + (count > 0 ? points[0] : 0.0));
        line(out, "##XYDATA=(X++(Y..Y))");
        // Each data line starts with the X of its first point and holds up to CHUNK values. 25
        // points give lines at 0, 10 and 20 with 10, 10 and 5 values.
        for (int start = 0; start < count; start += CHUNK) {
            StringBuilder data = new StringBuilder(format(firstX + start * deltaX));
            for (int i = start; i < Math.min(start + CHUNK, count); i++) {
                data.append(' ').append(Math.round(points[i] / yFactor));
            }
            line(out, data.toString());
        }
        line(out, "##END=");
        writer.write(out.toString());
    }

    private static void line(StringBuilder out, String text) {
        out.append(text).append('\n');
    }

    private static String format(double value) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "%.6f", value);
    }
}
