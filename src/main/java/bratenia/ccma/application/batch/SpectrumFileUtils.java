/*
 * Static helpers for the batch commands: finding CNX files under a folder, reading pattern packs,
 * writing double arrays as binary files, and scoring how closely each cluster of a compound
 * pattern matches a measured spectrum. Scoring renders each cluster's peaks across the full
 * spectrum length. It then compares the rendered curve with the measured one only over the points
 * covered by that cluster's own line shapes, and keeps the best correlation and area-overlap
 * scores seen across all clusters.
 */
package bratenia.ccma.application.batch;

import bratenia.ccma.core.calc.curves.shapes.PeakShapeRenderer;
import bratenia.ccma.core.calc.curves.shapes.PeakShape;
import bratenia.ccma.core.files.types.FileType;
import bratenia.ccma.core.io.pack.PackReader;
import bratenia.ccma.core.math.LineShapes;
import bratenia.ccma.core.measure.Unit;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.utils.files.ExtensionFilter;
import bratenia.utils.files.FileUtils;
import bratenia.utils.logging.Log;
import bratenia.utils.signal.Signal;

import com.google.common.base.Preconditions;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.SortedSet;

public class SpectrumFileUtils {

    /**
     * Each value is written as an 8-byte big-endian double by DataOutputStream. With verbose set,
     * each value is preceded by its 8 raw bytes, so the file holds 16 bytes per value; three
     * values then take 48 bytes instead of 24. An existing file is overwritten, not appended to.
     */
    public static void writeDoubles(final double[] v, final String path, final boolean verbose) throws IOException {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(FileUtils.getFileName(Paths.get(path)));
        Preconditions.checkNotNull(v);
        // Null inputs raise NullPointerException and an empty array raises
        // IllegalArgumentException, both before the file is opened.
        Preconditions.checkArgument(v.length > 0);

        try (final FileOutputStream fos = new FileOutputStream(path, false);
             final DataOutputStream dos = new DataOutputStream(fos))
        {
            for (int i = 0; i < v.length; i++) {
                final double value = v[i];

                if (verbose) {
                    // raw bits of the value, low byte first
                    long bits = Double.doubleToLongBits(value);
                    for (int l = 0; l < 8; l++) {
                        // write(int) keeps only the low 8 bits, and the shift then brings the next
                        // byte down; the sign bits shifted in at the top never reach the output
                        // because exactly eight bytes are taken.
                        dos.write((int) bits);
                        bits >>= 8;
                    }
                }

                dos.writeDouble(value);
            }
        } catch (final FileNotFoundException ffe) {
            // A file that cannot be opened is logged and rethrown; an UnsupportedEncodingException
            // is logged and not rethrown, and any other IOException propagates to the caller.
            Log.error("Could not write to ", ffe);
            throw ffe;
        } catch (final UnsupportedEncodingException e) {
            Log.error("Bad encoding", e);
        }
    }

    /**
     * Calls writeDoubles without the extra raw bytes and logs any IOException rather than throwing
     * it, so the caller sees no exception.
     */
    public static void writeDoubleVector(final double[] v, final Path path) {
        try {
            writeDoubles(v, path.toString(), false);
        } catch (final IOException e) {
            Log.error("could not write the binary vector", e);
        }
    }

    /**
     * Reads the compound patterns of the pack file at the given path through PackReader.
     */
    public static List<Compound> loadPackFile(final String packFilePath) {
        return PackReader.read(Paths.get(packFilePath));
    }

    /**
     * Returns {best correlation percent, best area-overlap percent} over all clusters. A null
     * pattern gives {0, 0}.
     */
    public static double[] computeOverlapScores(final Compound pattern, final ProfileSettings settings) {
        double[] scores = new double[]{0.0, 0.0};
        if (pattern == null) {
            return scores;
        }

        // Peak widths and the cutoff are both scaled by the frequency, so a peak is skipped when
        // its unscaled width is below 0.00001; at a frequency of 600 the scaled cutoff is 0.006.
        final double hz = settings.getFrequency();
        final double factor = settings.getScaleFactor();
        final double[] spectrum = settings.getSpectrum();
        final double minWidthHz = 0.00001 * hz;
        double matchCorrPct = 0.0;
        double matchAreaPct = 0.0;

        for (int multipletIndex = 0; multipletIndex < pattern.getClusterCount(); multipletIndex++) {
            final int nPeaks = pattern.getPeakCount(multipletIndex);
            List<PeakShape> peaks = new ArrayList<>();
            Signal resultSpectrum = null;

            for (int singletIndex = 0; singletIndex < nPeaks; singletIndex++) {
                final double linewidthHz = pattern.getPeakWidth(multipletIndex, singletIndex) * hz;
                if (linewidthHz < minWidthHz) {
                    continue;
                }

                final double height = pattern.getPeakHeight(multipletIndex, singletIndex) * factor;
                final double posPTS = settings.convert(Unit.PPM, Unit.PTS, pattern.getPeakPosition(multipletIndex, singletIndex));
                // This line shape only supplies the range of points to compare, and the compared
                // values come from the renderer below; a cluster whose peaks are all skipped
                // leaves it null and is passed over.
                final Signal lineSpectrum = LineShapes.createLine(posPTS, height, 0.85);
                if (resultSpectrum == null) {
                    resultSpectrum = lineSpectrum;
                } else {
                    resultSpectrum = resultSpectrum.plus(lineSpectrum);
                }

                // The renderer receives the height, position in points and width in Hz of each
                // kept peak.
                peaks.add(PeakShape.create(height, posPTS, linewidthHz));
            }

            if (resultSpectrum == null) {
                continue;
            }

            // The simulation spans the whole spectrum. The compared range must lie inside both
            // simulated and spectrum.
            double[] simulated = new double[settings.getSize()];
            final PeakShapeRenderer renderer = new PeakShapeRenderer(peaks.toArray(new PeakShape[peaks.size()]));
            renderer.render(false, new double[][]{simulated});

            double corrNum = 0.0, corrDenom1 = 0.0, corrDenom2 = 0.0;
            double matchArea = 0.0, matchAreaMax = 0.0;

            // The range is inclusive at both ends and is indexed directly into both arrays, so it
            // must lie inside the spectrum length.
            for (int pt = resultSpectrum.getRange().getFirst();
                 pt <= resultSpectrum.getRange().getLast(); pt++) {
                corrNum += simulated[pt] * spectrum[pt];
                corrDenom1 += simulated[pt] * simulated[pt];
                corrDenom2 += spectrum[pt] * spectrum[pt];

                // Area overlap is the sum of pointwise minima over the sum of pointwise maxima;
                // for example, simulated {1, 3} against spectrum {2, 2} gives (1 + 2) / (2 + 3) =
                // 60%.
                matchAreaMax += Math.max(simulated[pt], spectrum[pt]);
                matchArea += Math.min(simulated[pt], spectrum[pt]);
            }

            // This is the squared uncentred correlation times 100, so identical shapes score 100.
            // A cluster with either sum of squares zero scores 0 rather than NaN.
            matchCorrPct = Math.max(matchCorrPct,
                    corrDenom1 > 0 && corrDenom2 > 0 ? (corrNum * corrNum / corrDenom1 / corrDenom2) * 100.0 : 0.0);

            // As with the correlation, only the highest cluster value is kept, so a single
            // well-matched cluster decides the score.
            matchAreaPct = Math.max(matchAreaPct,
                    matchAreaMax != 0 ? (matchArea / matchAreaMax) * 100.0 : 0.0);
        }

        scores[0] = matchCorrPct;
        scores[1] = matchAreaPct;

        return scores;
    }

    /**
     * Searches rootDir down to maxDepth for files with the CNX extension, logs each one found, and
     * returns the sorted set from FileUtils.findFiles; an empty result is logged and still
     * returned.
     */
    public static SortedSet findCnxFiles(final String rootDir, final int maxDepth) {
        final ExtensionFilter cnxFilter = new ExtensionFilter(FileType.CNX.getExtension());
        Collection<Path> rootPaths = new HashSet<>();
        rootPaths.add(Paths.get(rootDir));
        final SortedSet<Path> paths = FileUtils.findFiles(rootPaths, cnxFilter, maxDepth, null, null);
        if (paths.size() == 0) {
            Log.info("Error: no cnx files to work with");
        }

        for (final Path path : paths) {
            Log.info("found " + path.toString());
        }
        return paths;
    }

}
