/*
 * Builds synthetic spectra of narrow peaks on a known baseline to check the spline defaults. The
 * first test requires each baseline type to flatten its spectrum to zero between peaks while
 * keeping a peak's height. The second round-trips settings and breakpoint strings, refuses
 * breakpoints from another ppm range, and reads a baseline back from a .cnx file. The spectrum
 * builder and the curved spectrum are also used by the editor test.
 */
package bratenia.ccma.core.model.processing.baseline;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.core.io.cnx.CnxData;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.processing.effects.BaselineEffect;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.util.baseline.BaselineCorrection.SplineType;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SplineDefaultsTest {
    static final int N = 8192;

    /** Peaks of height 1000 every 800 points from 400 on the given baseline; 0 ppm at 11/12 of it. */
    static ProfileSettings spectrum(DoubleUnaryOperator baseline, double ppmRange) {
        // The baseline is sampled at t = i / N in [0, 1). Each peak is 1000 / (1 + d²/4) at
        // distance d; there are ten of them, from 400 to 7600, and each adds about 1.1 at d = 60.
        double[] points = new double[N];
        for (int i = 0; i < N; i++) {
            points[i] = baseline.applyAsDouble((double) i / N);
            for (int p = 400; p < N; p += 800) {
                points[i] += 1000 / (1 + (i - p) * (i - p) / 4.0);
            }
        }
        ProfileSettings settings = new ProfileSettings();
        settings.setSpectrum(points);
        settings.setPointsPerPpm(N / ppmRange);
        settings.setReference(new ProfileSettings.Reference(N * 11 / 12.0, 1, 600));
        return settings;
    }

    public static ProfileSettings curved() {
        // A cubic from 100 at t = 0 to 150 at t = 1 that turns twice in between, so a straight
        // line cannot follow it.
        return spectrum(t -> 100 + 300 * t - 500 * t * t + 250 * t * t * t, 12);
    }

    @Test
    void eachTypeFlattensItsBaselineUnderPeaks() {
        ProfileSettings sloped = spectrum(t -> 300 - 200 * t, 12);
        ProfileSettings curved = curved();
        // 0.004 * 8192 = 32.768, times WH_NORMAL_BP, truncated to an int.
        int breakpoints = (int) (0.004 * N * SplineDefaults.WH_NORMAL_BP);
        List<BaselineEffect> baselines = List.of(SplineDefaults.linear(sloped),
                SplineDefaults.cmxSpline(curved, SplineDefaults.DEFAULT_NUM_BP_WINDOWS),
                SplineDefaults.whittakerSpline(curved, breakpoints, 100.0),
                SplineDefaults.bxrSpline(curved, breakpoints, 100.0));
        for (BaselineEffect baseline : baselines) {
            // The linear correction, first in the list, runs on the sloped spectrum; the rest run
            // on the curved one.
            ProfileSettings settings = baseline == baselines.get(0) ? sloped : curved;
            double[] corrected = baseline.apply(settings.getRawSpectrum(), settings);
            for (int i = 0; i < N; i++) {
                // Flat away from the peaks, where only their tails (about 1) remain.
                if (Math.abs(i % 800 - 400) > 60) {
                    assertEquals(0, corrected[i], 3, baseline.getInfo().getType() + " at " + i);
                }
            }
            // 4400 is the sixth peak's centre; peaks 800 points away add under 0.01 there, so
            // about 1000 remains over a flat baseline.
            assertEquals(1000, corrected[4400], 5);
        }
        assertEquals(Map.of("wh_spline.num.bp", 3, "wh_spline.lambda", 100.0),
                baselines.get(2).getInfo().getParameters());
    }

    @Test
    void encodingsRoundTripAndForeignBreakpointsAreRefused(@TempDir Path dir) {
        Map<String, Object> settings = Map.of("bxr_spline.num.bp", 5, "bxr_spline.lambda", 1e4);
        String encoded = SplineDefaults.encodeSettings(settings);
        assertEquals(settings, SplineDefaults.parseSettings(SplineType.BXR_SPLINE, encoded));
        // The keys carry the writing type's prefix, so read for the CMX spline they match nothing
        // and yield an empty map.
        assertEquals(Map.of(), SplineDefaults.parseSettings(SplineType.CMX_SPLINE, encoded));

        ProfileSettings spectrum = curved();
        BaselineEffect baseline = SplineDefaults.bxrSpline(spectrum, 163, 100.0);
        String breakpoints = SplineDefaults.encodeBreakpoints(baseline, spectrum);
        BaselineEffect restored = SplineDefaults.fromBreakpoints(spectrum, breakpoints, baseline.getInfo());
        assertArrayEquals(baseline.apply(spectrum.getSpectrum(), spectrum),
                restored.apply(spectrum.getSpectrum(), spectrum), 1e-6);

        ProfileSettings wide = spectrum(t -> 0, 24);
        // These linear breakpoints come from a 24-ppm spectrum of the same length, so the 12-ppm
        // spectrum refuses them with null.
        assertNull(SplineDefaults.fromBreakpoints(spectrum,
                SplineDefaults.encodeBreakpoints(SplineDefaults.linear(wide), wide), baseline.getInfo()));

        // Saved with the spectrum, the baseline reads back equal, its counts still Integer.
        spectrum.setProcessingStep(baseline);
        CnxFiles.write(dir.resolve("a.cnx"), new CnxData(null, spectrum, null));
        BaselineEffect read = (BaselineEffect) CnxFiles.read(dir.resolve("a.cnx")).getSettings()
                .getEffectChain().getEffects().get(0);
        assertEquals(baseline, read);
        // A count read back as any other Number type would compare unequal to Integer 5.
        assertEquals(Integer.valueOf(5), read.getInfo().getParameters().get("bxr_spline.num.bp"));
    }
}
