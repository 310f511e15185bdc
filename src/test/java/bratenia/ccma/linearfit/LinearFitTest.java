/*
 * Tests the linear concentration fit on a synthetic spectrum holding three compounds at the values
 * in MM, with a model profile that starts them all at 1.0. fit() gives every compound all its
 * clusters and runs ConcentrationFitter.fitProfile with the given regions, resolution and
 * multiplier. assertFitted requires each result to lie within 2 % of MM. Further cases check the
 * masking of a dip, upper bounds taken from the estimate, SparseFitter's bounded and iterative
 * solvers on a three-row system, and FitSettings built from the settings and parsed from region
 * text.
 */
package bratenia.ccma.linearfit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.align.AlignersTest;
import bratenia.ccma.application.settings.Settings;
import bratenia.ccma.core.calc.curves.shapes.PeakShape;
import bratenia.ccma.core.calc.curves.shapes.PeakShapeRenderer;
import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.measure.Unit;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.ClusterRef;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.library.Catalogs;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.estimate.ConcentrationEstimator;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.ui.fields.ranges.IntervalArrayField;
import bratenia.ccma.testutil.Fx;
import bratenia.utils.range.Interval;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.ojalgo.array.DenseArray;
import org.ojalgo.array.Primitive64Array;
import org.ojalgo.matrix.store.SparseStore;

class LinearFitTest {
    static final String[] NAMES = {"Alanine", "Ethanol", "Lactate"};
    /**
     * MM[i] is the concentration at which NAMES[i] is added to the spectrum.
     */
    static final double[] MM = {1.5, 0.8, 3.0};

    final ProfileSettings settings = AlignersTest.emptySpectrum();
    final MetaProfile model = new MetaProfile();
    final Compound[] compounds = new Compound[3];

    LinearFitTest() {
        for (int i = 0; i < 3; i++) {
            compounds[i] = Catalogs.getCatalog().find(NAMES[i]);
            // The spectrum gets each compound at MM[i] while the model says 1.0, so a correct fit
            // must move away from the model's values.
            AlignersTest.add(settings, compounds[i], MM[i]);
            compounds[i].setProfile(model);
            model.setConcentration(compounds[i].getKey(), Concentration.of(1.0));
        }
    }

    Map<CompoundKey, Concentration> fit(Interval[] inclusions, Interval[] exclusions, int resolution, double multiplier) {
        SortedMap<Compound, Set<ClusterRef>> regions = new TreeMap<>();
        for (Compound compound : compounds) {
            Set<ClusterRef> clusters = new HashSet<>();
            for (int c = 0; c < compound.getClusterCount(); c++) {
                clusters.add(new ClusterRef(c));
            }
            regions.put(compound, clusters);
        }
        FitSettings fitSettings = new FitSettings(inclusions, exclusions, resolution, 10, true, multiplier);
        return ConcentrationFitter.fitProfile(settings, model, regions, fitSettings, null);
    }

    void assertFitted(Map<CompoundKey, Concentration> result) {
        assertEquals(3, result.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(MM[i], result.get(compounds[i].getKey()).getValue(), MM[i] * 0.02, NAMES[i]);
        }
    }

    @Test
    void fitProfileFindsTheConcentrationsOfThreeCompounds() {
        // Interval(11, -1) spans the whole range, from 11 down to -1 ppm.
        Interval[] whole = {new Interval(11, -1)};
        assertFitted(fit(whole, new Interval[]{new Interval(4.7, 4.9)}, 1, 1.1));
        assertFitted(fit(whole, new Interval[]{new Interval(4.08, 4.14), new Interval(8, 9)}, 4, 1.1));
        assertEquals(1.0, model.getConcentration(compounds[0].getKey()).getValue(), "the model's values are put back");

        Map<CompoundKey, Concentration> none = fit(new Interval[]{new Interval(9, 10)}, new Interval[0], 1, 1.1);
        Concentration error = none.values().iterator().next();
        assertEquals("ERROR", none.keySet().iterator().next().getName());
        assertTrue(error.isError());
        assertEquals(4, error.getErrorCode());
    }

    @Test
    void maskingBinningBoundsAndPenalty() {
        // masking: a dip that no compound explains, on Alanine's methyl doublet, misleads the fit
        // unless it is excluded
        double[] data = settings.getSpectrum().clone();
        // A line of height -1e6 on alanine's doublet at 1.47 ppm becomes a deep dip once rendered
        // into the copy of the data.
        PeakShape line = PeakShape.create(-1e6, settings.convert(Unit.PPM, Unit.PTS, 1.47), 2);
        new PeakShapeRenderer(new PeakShape[]{line}).render(false, new double[][]{data});
        settings.setSpectrum(data);
        Interval[] whole = {new Interval(11, -1)};
        assertFitted(fit(whole, new Interval[]{new Interval(1.44, 1.5)}, 3, 1.1)); // binned by 3, last bin partial
        // Without the exclusion, the dip pulls alanine below 97 % of its 1.5.
        assertTrue(fit(whole, new Interval[0], 3, 1.1).get(compounds[0].getKey()).getValue() < MM[0] * 0.97);

        // bounds: at most the estimate (the most the spectrum allows) times the multiplier
        assertEquals(MM[2], ConcentrationEstimator.estimate(settings, compounds[2]).getValue(), MM[2] * 0.01);
        assertEquals(MM[2] * 0.5, fit(whole, new Interval[]{new Interval(1.44, 1.5)}, 1, 0.5).get(compounds[2].getKey()).getValue(), MM[2] * 0.01);
        // A 3 × 1 column of ones makes the least-squares solution the mean of the target: (1 + 1 +
        // 4) / 3 = 2.
        SparseStore ones = SparseStore.PRIMITIVE64.make(3, 1);
        ones.fillAll(1.0);
        DenseArray target = Primitive64Array.FACTORY.copy(new double[]{1, 1, 4});
        // Bounded to [0, 1.5], the mean 2 is clamped to 1.5; the negative target's mean of -2 is
        // clamped to 0 on the next call.
        assertEquals(1.5, SparseFitter.solveBoundedLeastSquares(ones, target, List.of(new Interval(0, 1.5))).getSolution()[0], 1e-6);
        DenseArray negative = Primitive64Array.FACTORY.copy(new double[]{-1, -1, -4});
        assertEquals(0, SparseFitter.solveBoundedLeastSquares(ones, negative, List.of(new Interval(0, 9))).getSolution()[0], 1e-6);

        // penalty: points where the model overshoots weigh the factor more on the next pass, so the
        // outlier 4 no longer pulls the fit above the other points
        List<Interval> free = List.of(new Interval(0, 1e10));
        // With factor 1, no point gains weight, so the result stays the plain mean, 2.
        assertEquals(2, SparseFitter.solveIteratively(ones, false, target, null, free, 5, 1, null).getSolution()[0], 1e-6);
        // With factor 10, the first solution 2 overshoots the two targets of 1. Weighting their
        // squared residuals by 100 gives (100 + 100 + 4) / (100 + 100 + 1) = 204 / 201, which
        // holds on later passes because the same points still overshoot.
        assertEquals(204 / 201.0, SparseFitter.solveIteratively(ones, false, target, null, free, 5, 10, null).getSolution()[0], 1e-4);
    }

    @Test
    void fitSettingsComeFromTheSettingsAndTheRegionText() {
        Fx.start();
        double[] data = settings.getRawSpectrum();
        // The zeroed ends stand for unmeasured points, which fromProfile turns into exclusion
        // regions ahead of the configured ones.
        Arrays.fill(data, 0, 500, 0.0);
        Arrays.fill(data, 11000, 12000, 0.0);
        settings.setSpectrum(data);
        FitSettings fromProfile = FitSettings.fromProfile(settings);
        // Each value is read from its setting; the upper bound is the negation of the
        // unconstrained flag.
        assertEquals(Settings.getInt("profiler.conclinearfit.resolution"), fromProfile.getResolution());
        assertEquals(Settings.getDouble("profiler.conclinearfit.penalty"), fromProfile.getPenalty());
        assertEquals(!Settings.getBoolean("profiler.conclinearfit.unconstrained"), fromProfile.isUpperBounded());
        assertEquals(Settings.getDouble("profiler.conclinearfit.potconcmultiplier"), fromProfile.getPotConcMultiplier());
        assertArrayEquals(new Interval[]{new Interval(-1, 11)}, fromProfile.getInclusionRegions());
        // the unmeasured ends (points 0-499 and 11000-11999), then the configured regions
        assertEquals("10.501-11, -0.999-0, " + Settings.getString("profiler.conclinearfit.excludedregions"),
                new IntervalArrayField(fromProfile.getExclusionRegions(), Interval.DEFAULT).getText());

        Interval[] regions = {new Interval(0.5, 1.0), new Interval(-0.1, 0.1)};
        String shown = new IntervalArrayField(regions, Interval.DEFAULT).getText();
        assertEquals("0.5-1, -0.1-0.1", shown);
        // parseRegions reads back exactly the text the field shows.
        assertArrayEquals(regions, FitSettings.parseRegions(shown));
        // Reversed ends are put in order, spaces around the dash are accepted, and text after ';'
        // that is not a number is dropped.
        assertArrayEquals(new Interval[]{new Interval(4.7, 4.9)}, FitSettings.parseRegions("4.9 - 4.7; water"));
    }
}
