/*
 * Tests two aligners. Each test draws a compound into an empty synthetic spectrum with its
 * clusters moved by known point counts, then checks that PeakAligner and ConvolutionAligner
 * recover those moves to within one point. The tests also check that locked shifts are kept, and
 * that ConvolutionAligner returns a new profile while the caller's stays as it was. Further cases
 * cover overlapping clusters and clusters near either end of the spectrum. The helpers
 * emptySpectrum, add and clusters build the input each test shares, and add must run before an
 * aligner reads the spectrum.
 */
package bratenia.ccma.align;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.compute.spectrum.render.CompoundSpectrumRenderer;
import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.model.compound.ClusteredCompound;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.ClusterKey;
import bratenia.ccma.core.model.compound.keys.ClusterPeakRef;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.library.Catalogs;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.Normalization;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.values.Shift;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

public class AlignersTest {

    /** 12,000 points at 1000 points per ppm, 0 ppm at point 11,000 (11 to -1 ppm), 600 MHz. */
    public static ProfileSettings emptySpectrum() {
        ProfileSettings settings = new ProfileSettings();
        // All zeros, so the only signal the aligners can find is what add draws.
        settings.setSpectrum(new double[12000]);
        settings.setPointsPerPpm(1000);
        settings.setReference(new ProfileSettings.Reference(11000, 0, 600));
        settings.setNormalization(Normalization.of(1e6));
        return settings;
    }

    /** Adds the compound at the concentration, with its clusters moved by the given points. */
    public static void add(ProfileSettings settings, Compound compound, double mM, int... points) {
        // This profile only describes where the compound is drawn; the aligners are later given a
        // different profile, so they cannot read these shifts.
        MetaProfile profile = new MetaProfile();
        profile.setConcentration(compound.getKey(), Concentration.of(mM));
        Set<ClusterPeakRef> peaks = new HashSet<>();
        for (int c = 0; c < compound.getClusterCount(); c++) {
            // A copy of the loop index, because the lambda below needs an effectively final
            // variable.
            int cluster = c;
            // Clusters past the given points stay at 0; add(settings, alanine, 2.0, 7, -12) moves
            // cluster 0 by 7 points and cluster 1 by -12.
            profile.setShift(new ClusterKey(compound.getKey(), c), Shift.fromPoints(c < points.length ? points[c] : 0, settings, false));
            compound.forEachPeak(c, p -> peaks.add(new ClusterPeakRef(cluster, p)));
        }
        compound.setSpectrum(settings);
        compound.setProfile(profile);
        // The renderer writes into a copy of the current spectrum, and that copy then becomes the
        // spectrum through setSpectrum.
        double[] data = settings.getSpectrum().clone();
        new CompoundSpectrumRenderer(compound, settings, peaks, true).render(false, new double[][]{data});
        settings.setSpectrum(data);
    }

    /**
     * A key for each cluster index of the compound, the set of clusters the aligners are asked to
     * place.
     */
    static List<ClusterKey> clusters(Compound compound) {
        List<ClusterKey> keys = new ArrayList<>();
        for (int c = 0; c < compound.getClusterCount(); c++) {
            keys.add(new ClusterKey(compound.getKey(), c));
        }
        return keys;
    }

    @Test
    void peakAlignerPutsClustersBackAndKeepsLockedOnes() {
        Compound alanine = Catalogs.getCatalog().find("Alanine");
        ProfileSettings settings = emptySpectrum();
        add(settings, alanine, 2.0, 7, -12);
        ClusterKey methyl = new ClusterKey(alanine.getKey(), 0);
        ClusterKey quartet = new ClusterKey(alanine.getKey(), 1);

        // The aligner gets a profile that has the concentration but no shifts, so both shifts must
        // come from the spectrum.
        MetaProfile session = new MetaProfile();
        session.setConcentration(alanine.getKey(), Concentration.of(2.0));
        alanine.setProfile(session);
        new PeakAligner(settings, session, alanine, clusters(alanine)).solve();
        // The delta of 1 lets the found shift be off by one point.
        assertEquals(7, session.getShift(methyl).toPoints(settings), 1);
        assertEquals(-12, session.getShift(quartet).toPoints(settings), 1);
        // A shift PeakAligner has solved comes back fixed, and the concentration it was given is
        // left as it was.
        assertTrue(session.getShift(methyl).isFixed());
        assertEquals(2.0, session.getConcentration(alanine.getKey()).getValue());

        Shift wrong = Shift.fromPoints(3, settings, false);
        // Second pass: the methyl shift is reset and the quartet is locked at a wrong 3-point
        // shift. The methyl must return to 7 and the locked quartet must stay exactly as set.
        session.setShift(methyl, Shift.DEFAULT);
        session.setShift(quartet, wrong);
        session.setLocked(quartet, true);
        new PeakAligner(settings, session, alanine, clusters(alanine)).solve();
        assertEquals(7, session.getShift(methyl).toPoints(settings), 1);
        assertEquals(wrong, session.getShift(quartet));
    }

    @Test
    void convolutionAlignerReturnsNewProfileAndLeavesCallersOne() {
        Compound lactate = Catalogs.getCatalog().find("Lactate");
        ProfileSettings settings = emptySpectrum();
        add(settings, lactate, 1.0, -9, 15);
        ClusterKey first = new ClusterKey(lactate.getKey(), 0);
        ClusterKey second = new ClusterKey(lactate.getKey(), 1);

        // The caller's profile holds a wrong 4-point shift on the second cluster that is not
        // locked, so the convolution must search past it and find -9 and 15.
        MetaProfile caller = new MetaProfile();
        caller.setConcentration(lactate.getKey(), Concentration.of(1.0));
        Shift wrong = Shift.fromPoints(4, settings, false);
        caller.setShift(second, wrong);
        MetaProfile aligned = new ConvolutionAligner(settings, caller, lactate, clusters(lactate).toArray(new ClusterKey[0])).convolve();
        assertEquals(-9, aligned.getShift(first).toPoints(settings), 1);
        assertEquals(15, aligned.getShift(second).toPoints(settings), 1);
        assertEquals(1.0, aligned.getConcentration(lactate.getKey()).getValue());
        // The caller's profile is checked after convolving: the first cluster was never set there
        // and the wrong shift is still in place.
        assertEquals(Shift.DEFAULT, caller.getShift(first));
        assertEquals(wrong, caller.getShift(second));

        // Once locked, the wrong shift is carried into the result instead of being searched.
        caller.setLocked(second, true);
        aligned = new ConvolutionAligner(settings, caller, lactate, clusters(lactate).toArray(new ClusterKey[0])).convolve();
        assertEquals(-9, aligned.getShift(first).toPoints(settings), 1);
        assertEquals(wrong, aligned.getShift(second));
        assertEquals(Shift.DEFAULT, caller.getShift(first));
        // The caller's profile still holds only lactate's key, so the aligner added no compound to
        // it.
        assertEquals(1, caller.getCompoundKeys().size());
    }

    @Test
    void clustersWhoseWindowsOverlapAreSearchedTogether() {
        // a doublet at 2.0 ppm and a singlet at 2.01 ppm: their reachable ranges share over 75 points
        ClusteredCompound pair = new ClusteredCompound(new CompoundKey(UUID.randomUUID(), 1, "Pair"), List.of(
                new ClusteredCompound.ClusterData(2.0, 1.97, 2.03, List.of(new ClusteredCompound.PeakData(1.995, 1, 1), new ClusteredCompound.PeakData(2.005, 1, 1))),
                new ClusteredCompound.ClusterData(2.01, 1.98, 2.04, List.of(new ClusteredCompound.PeakData(2.01, 2, 1)))));
        // Moves of 20 and -20 points shift the clusters 40 points relative to each other, more
        // than the 10 points between their centres at 1000 points per ppm.
        assertBothAlign(pair, 20, -20);
    }

    /** Both aligners put the compound's clusters back where it was added, moved by the points. */
    static void assertBothAlign(ClusteredCompound compound, int... points) {
        // PeakAligner writes into session in place, while ConvolutionAligner starts from an empty
        // profile and returns its result; both results are checked the same way.
        ProfileSettings settings = emptySpectrum();
        add(settings, compound, 1.0, points);
        MetaProfile session = new MetaProfile();
        compound.setProfile(session);
        new PeakAligner(settings, session, compound, clusters(compound)).solve();
        MetaProfile convolved = new ConvolutionAligner(settings, new MetaProfile(), compound, clusters(compound).toArray(new ClusterKey[0])).convolve();
        for (MetaProfile aligned : List.of(session, convolved)) {
            // Only clusters that were given a move are checked.
            for (int c = 0; c < points.length; c++) {
                assertEquals(points[c], aligned.getShift(new ClusterKey(compound.getKey(), c)).toPoints(settings), 1);
            }
        }
    }

    @Test
    void clustersNearEitherEndOfTheSpectrumAreAligned() {
        // windows that reach 40 points past point 0 (11 ppm) and past point 11,999 (-1 ppm)
        ClusteredCompound ends = new ClusteredCompound(new CompoundKey(UUID.randomUUID(), 1, "Ends"), List.of(
                new ClusteredCompound.ClusterData(10.96, 10.92, 11.04, List.of(new ClusteredCompound.PeakData(10.96, 1, 1))),
                new ClusteredCompound.ClusterData(-0.96, -1.04, -0.92, List.of(new ClusteredCompound.PeakData(-0.96, 1, 1)))));
        // The peaks sit at points 40 and 11,960, so moves of 6 and -8 keep them inside the
        // spectrum while their windows reach past its ends.
        assertBothAlign(ends, 6, -8);
    }
}
