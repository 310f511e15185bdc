/*
 * Moves the unlocked clusters of one compound within their bounds so their rendered peaks
 * correlate best with the observed spectrum, writing the chosen shifts straight into the profile
 * given to the constructor. solve renders each movable cluster once at the default shift, stores
 * its shape and reach, then groups clusters with overlapping reach and searches each group's
 * offsets through pickSampleCount and the recursive enumerate. Coarse searches are refined around
 * the best offsets until they run at step one. The mixture array is shared scratch that enumerate
 * fills and empties around each placement, and negative spectrum points are clipped to zero before
 * scoring.
 */
package bratenia.ccma.align;

import bratenia.ccma.core.calc.curves.shapes.PeakShape;
import bratenia.ccma.core.calc.curves.shapes.PeakShapeRenderer;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.ClusterKey;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.stats.PeakStatistics;
import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.values.Shift;
import bratenia.ccma.core.measure.Unit;
import bratenia.utils.ranges.DoubleRange;
import bratenia.utils.ranges.IntRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * a class for aligning a group of peaks
 *
 */
public class PeakAligner {
    /**
     * The caller's profile, changed in place: solve writes shifts, the flag and a temporary
     * concentration into it.
     */
    MetaProfile        session;
    final Compound peakModel;
    final ProfileSettings         spectrum;
    final CompoundKey sampleKey;
    /**
     * the peaks to be aligned
     */
    final ClusterKey[]              peaks;
    /**
     * threshold for height, as an absolute and relative magnitude
     */
    final double                      epsilon = .0001;
    /**
     * Height cutoff of epsilon times the height scale; with a height scale of 500 it is 0.05.
     */
    final double                        threshold;
    final double                      scale;
    /**
     * Spectrum height and width scales, cached once and applied to every rendered shape.
     */
    final double                        heightScale;
    final double                        widthScale;
    /**
     * best correlation being saved
     */
    double                            bestScore;
    /**
     * range of points covered by the peaks of each cluster
     */
    IntRange[]                peakRanges;
    /**
     * initial intervals for the peaks
     */
    DoubleRange[]                    intervals;
    /**
     * all static peak mixtures.
     */
    double[][]                        contributions;
    /**
     * mixture of all other peaks that can be moved
     */
    double[]                          mixture;
    /**
     * peak is not to be moved
     */
    boolean[]                         fixed;
    /**
     * observed spectrum with negative points clipped to zero
     */
    double                            weights[];
    /**
     * current search window for the offset of each peak
     */
    IntRange[] searchWindows;
    /**
     * full window the offset of each peak may take
     */
    IntRange[] fullWindows;

    /**
     * Concentration at construction time, put back at the end of solve.
     */
    final double initialValue;
    /**
     * Cap on offset combinations per group; pickSampleCount coarsens the step until the estimate
     * fits under it.
     */
    int maxCombinations = 20000;



    /**
     * Asserts only run with assertions enabled; the list must be non-empty and is edited in place,
     * since locked clusters are removed from the caller's own list.
     */
    public PeakAligner(ProfileSettings   spectrum, MetaProfile session, Compound      peakModel, List<ClusterKey> list) {
        assert session != null;
        assert spectrum!=null;
        assert peakModel != null;
        assert !list.isEmpty();

        sampleKey = peakModel.getKey();

        this.peakModel    = peakModel;

        list.removeIf(peak -> this.peakModel.getCluster(peak.getIndex()).isLocked());

        peaks = list.toArray(new ClusterKey[list.size()]);
        this.spectrum = spectrum;

        this.session = session;
        this.heightScale = this.spectrum.getHeightScale();

        threshold = epsilon * heightScale;

        int cnt = this.peakModel.getClusterCount();
        contributions = new double[cnt][this.spectrum.getPointCount()];
        mixture = new double[this.spectrum.getPointCount()];
        searchWindows = new IntRange[cnt];
        scale = this.spectrum.getPointsPerPpm();
        this.widthScale = spectrum.getWidthScale();
        fixed = new boolean[cnt];
        intervals = new DoubleRange[cnt];
        peakRanges = new IntRange[cnt];
        fullWindows = new IntRange[cnt];
        initialValue = this.session.getConcentration(sampleKey).getValue();

        // Copy of the spectrum data, so clipping below leaves the spectrum itself untouched.
        weights = this.spectrum.getData().clone();

        // remove negative points from the weights
        for(int i=0; i<weights.length; i++) {
            // A point of -5 counts as 0, so negative points neither add to nor subtract from the
            // correlation.
            weights[i] = Math.max(0, weights[i]);

        }

    }



    /**
     * Runs the render, grouping and search passes, leaving the best shifts in session and
     * restoring the concentration and flag.
     */
    public void solve() {
        session.setFlag("snapper", true);

        // Concentration is set before the model is bound to session, so rendering sees the value
        // 100 for this compound.
        session.setConcentration(this.sampleKey, Concentration.create(100, false));
        peakModel.setProfile(session);

        // All clusters start fixed and only the unlocked peaks are released; the rest act as
        // partners with a single candidate offset.
        for(int i=0; i < peakModel.getClusterCount(); i++) {
            fixed[i] = true;
        }

        for(ClusterKey peak : peaks) {
            fixed[peak.getIndex()] = false;
        }

        for(ClusterKey peak : peaks) {

            int peakNbr = peak.getIndex();

            // Both the ppm and the fixed flag are kept so the shift can be restored exactly if
            // nothing renders.
            double       oldPPM            = session.getShift(peak).getPpm();
            boolean oldFixed          = session.getShift(peak).isFixed();

            session.setShift(peak, Shift.DEFAULT);
            // Floor and ceil round inward, so the window never goes past the cluster bounds. With
            // 100 points per ppm, a center of 2.0 and bounds of 1.5 and 2.5, this gives 50 and
            // -50.
            double l = Math.floor(scale * (peakModel.getClusterCenter(peakNbr) - peakModel.getCluster(peakNbr).getLowerBound()));
            double r = Math.ceil(scale * (peakModel.getClusterCenter(peakNbr) - peakModel.getCluster(peakNbr).getUpperBound()));
            searchWindows[peakNbr] = new DoubleRange(l, r).toIntRange();
            // Same start as the search window; later rounds narrow searchWindows but clip it to this
            // full window.
            fullWindows[peakNbr] = new DoubleRange(l, r).toIntRange();

            DoubleRange renderedRange = null;

            List<PeakShape> list = new ArrayList<>();

            // mixture is the renderer's output array and must be empty so the copy below holds
            // only this cluster.
            for(int i=0; i < spectrum.getPointCount(); i++) {
                mixture[i] = 0.0;

            }

            for(int j=0; j<peakModel.getPeakCount(peakNbr); j++) {

                // Shapes whose scaled height is below the threshold are skipped and add nothing to
                // the rendered range.
                double standardizedWeight = heightScale * peakModel.getPeakHeight(peakNbr, j);
                if(standardizedWeight < threshold) {
                    continue;
                }

                double standardizedWidth = widthScale * peakModel.getPeakWidth(peakNbr, j);
                double position          = spectrum.convert(Unit.PPM, Unit.PTS, peakModel.getPeakPosition(peakNbr, j));
                double confidence        = 0.95;

                // 95% range of the shape in points; the union over the cluster's shapes is the
                // span rendered and scored.
                DoubleRange range = PeakStatistics.confidenceRange(position, standardizedWidth, confidence);

                if(renderedRange == null) {
                    renderedRange = range;

                }else {
                    renderedRange = renderedRange.union(range);

                }

                list.add(PeakShape.create(standardizedWeight, position, standardizedWidth));

            }

            // Only the part inside the spectrum is rendered and scored.
            if(renderedRange != null) {
                renderedRange = renderedRange.intersection(new DoubleRange(0, spectrum.getPointCount() - 1));
            }
            // No shape is above the threshold or inside the spectrum, so the cluster stays fixed at
            // its earlier shift and its interval stays null, which keeps it out of grouping.
            if(renderedRange == null) {
                fixed[peakNbr] = true;
                // Restores the earlier ppm together with its fixed flag.
                session.setShift(peak, Shift.create(oldPPM, oldFixed));
                continue;

            }

            this.peakRanges[peakNbr] = renderedRange.toIntRange();
            // Offsets that would move the rendered range past either end of the spectrum are not
            // tried.
            fullWindows[peakNbr] = fullWindows[peakNbr].intersection(new IntRange(-peakRanges[peakNbr].getMin(), spectrum.getPointCount() - 1 - peakRanges[peakNbr].getMax()));
            // Worked case: with 800 points and a rendered range of 50..120, offsets are limited to
            // -50..679.
            searchWindows[peakNbr] = fullWindows[peakNbr];
            this.intervals[peakNbr] = null;

            PeakShape[] arr = list.toArray(new PeakShape[list.size()]);

            PeakShapeRenderer renderer = new PeakShapeRenderer(arr);
            // The shapes are drawn into the zeroed mixture, which is then copied as the cluster's
            // unshifted contribution.
            renderer.render(false, new double[][] { mixture });

            for(int i=0; i < spectrum.getPointCount(); i++) {
                this.contributions[peakNbr][i] = mixture[i];

            }

            double center = peakModel.getClusterCenter(peakNbr);
            // Reach interval: the rendered range widened by the center-to-bound distances in
            // points; only grouping uses it.
            this.intervals[peakNbr] = renderedRange.extend(-(peakModel.getCluster(peakNbr).getLowerBound() - center) * scale, (center - peakModel.getCluster(peakNbr).getUpperBound()) * scale);


        }

        for(int i=0; i < spectrum.getPointCount(); i++) {
            mixture[i] = 0.0;
        }

        // Each still-movable peak leads a group of overlapping clusters, searched jointly and
        // repeated with narrower windows until a step-one search finishes.
        for(int i=0; i < peaks.length; i++) {
            ClusterKey peak = peaks[i];
            int peakNbr = peak.getIndex();
            if (!fixed[peakNbr]) {
                int                   num           = 1;
                List<Integer>         interactions  = new ArrayList<>();
                interactions.add(peakNbr);
                // The group's range grows as members join; the 75-point overlap test still uses
                // the lead peak's own interval.
                DoubleRange interactionRange = this.intervals[peakNbr];
                for (ClusterKey peak2 : peaks) {
                    if (peak2 == peak) {
                        continue;
                    }
                    int peakNbr2 = peak2.getIndex();
                    if (this.intervals[peakNbr2] == null) {
                        continue;
                    }
                    if (interactionRange.intersects(this.intervals[peakNbr2])) {

                        DoubleRange intersection = this.intervals[peakNbr].intersection(this.intervals[peakNbr2]);
                        if (intersection == null || intersection.getLength() < 75) {
                            continue;

                        }

                        interactions.add(peakNbr2);

                        // Fixed partners are added so their shape enters the mixture but do not
                        // count toward the three movable members.
                        if (!this.fixed[peakNbr2]) {
                            num += 1;

                        }

                        interactionRange = interactionRange.union(this.intervals[peakNbr2]);

                        if (num == 3) {
                            break;

                        }

                    }

                }

                // Index order sets enumerate's nesting order independent of the order of peaks.
                Collections.sort(interactions);

                for (int bin=0; bin < spectrum.getPointCount(); bin++) {
                    mixture[bin] = 0.0;

                }

                // Searches this group, writes its best shifts into session and returns the step
                // used.
                int  count     = pickSampleCount(interactions);

                // Step above one: movable members get a window of plus or minus the step around
                // their best offset, clipped to the full window; best offset -12 at step 4 gives
                // -16..-8.
                if (count != 1) {
                    for (int j=0; j < interactions.size(); j++) {
                        int peakNbr3 = interactions.get(j);
                        if (!this.fixed[peakNbr3]) {

                            ClusterKey peak3 = new ClusterKey(sampleKey, peakNbr3);
                            this.searchWindows[peakNbr3] =  new DoubleRange(
                                    this.session.getShift(peak3).toPoints(spectrum) - count,
                                    this.session.getShift(peak3).toPoints(spectrum) + count).toIntRange();
                            this.searchWindows[peakNbr3] = this.searchWindows[peakNbr3].intersection(this.fullWindows[peakNbr3]);

                        }

                    }

                    // Reprocesses the same lead peak with the narrowed windows.
                    i--;

                } else {
                    // Search was exhaustive. With three movable members only the lead is fixed so
                    // its partners can form new groups; otherwise all members are fixed.
                    if (num > 2) {
                        this.fixed[peakNbr] = true;

                    } else {
                        for (int ind : interactions) {
                            this.fixed[ind] = true;

                        }

                    }

                }

            }

        }

        session.setConcentration(sampleKey, Concentration.of(initialValue));
        session.setFlag("snapper", false);
    }

    /**
     * Collects candidate offsets, chooses the step, resets the best score and runs enumerate;
     * mixture must be all zero on entry.
     */
    private int pickSampleCount(List<Integer> interactions) {
        int            sampleCount;
        List<IntRange> candidates    = new ArrayList<>();

        for (int peakNbr : interactions) {
            double             offset        = 0.0;
            ClusterKey            peak          = new ClusterKey(sampleKey, peakNbr);
            double             l         = 0;
            double             r        = 0;
            // A fixed member's only candidate is its current shift in points.
            if (this.fixed[peakNbr]) {
                offset = this.session.getShift(peak).toPoints(spectrum);
                l = offset;
                r = offset;

            } else {
                l = this.searchWindows[peakNbr].getMin();
                r = this.searchWindows[peakNbr].getMax();

            }

            IntRange range = new DoubleRange(l, r).toIntRange();
            candidates.add(range);

        }

        sampleCount = 0;
        double volume;

        // coarsen the step until the number of combinations is small enough
        do {
            // Worked case: one movable member with a 30001-point window needs step 2, since 30001
            // is above 20000 and about 15000 is not.
            sampleCount += 1;

            volume = 1;
            for (int i=0; i < candidates.size(); i++) {
                int k = interactions.get(i);
                if (!this.fixed[k]) {
                    volume *= (candidates.get(i).getSize() / sampleCount);

                }

            }

        } while (volume > maxCombinations);

        // Reset per group so only a positive correlation for this group writes shifts.
        this.bestScore = 0.0;

        enumerate(0, new int[interactions.size()], interactions, candidates, sampleCount);

        return sampleCount;
    }



    /**
     * Recursively places member k at each candidate offset, adds its shifted contribution into
     * mixture, goes deeper or scores, then removes it, so mixture returns to its earlier state.
     */
    private void enumerate(int k, int[] choice, List<Integer> interactions, List<IntRange> candidates,int count) {
        int peakNbr = interactions.get(k);

        for (int i=candidates.get(k).getMin(); i <= candidates.get(k).getMax(); i+= count) {
            choice[k] = i;

            for (int j=this.peakRanges[peakNbr].getMin(); j <= this.peakRanges[peakNbr].getMax(); j++) {
                mixture[j + i] += this.contributions[peakNbr][j];

            }

            // Deepest level: mixture holds every member at the chosen offsets.
            if (k == interactions.size() - 1) {
                List<IntRange> intervals = new ArrayList<>();

                for (int nbr=0; nbr < interactions.size(); nbr++) {
                    int pk = interactions.get(nbr);
                    // Scoring covers only the members' shifted point ranges.
                    intervals.add(nbr, this.peakRanges[pk].offset(choice[nbr], choice[nbr]));

                }

                // Sorted then merged so overlapping points are counted once; 5..20 and 18..40
                // become 5..40.
                Collections.sort(intervals);

                int j = 0;

                // merge overlapping ranges
                while (j < intervals.size() - 1) {
                    IntRange inter1 = intervals.get(j);
                    IntRange inter2 = intervals.get(j + 1);
                    if (inter1.intersects(inter2)) {
                        // The two neighbours at j are both removed and replaced by their union at
                        // j, and j stays put so the union can absorb the next range.
                        intervals.remove(j);
                        intervals.remove(j);
                        intervals.add(j, inter1.union(inter2));

                    } else {
                        j += 1;

                    }


                }

                IntRange[] xrs = intervals.toArray(new IntRange[intervals.size()]);
                double correlation = 0;
                double spectrumSquares = 0;
                double mixtureSquares = 0;

                int cnt= xrs.length;

                for (int ind=0; ind < cnt; ind++) {
                    IntRange xr = xrs[ind];
                    for (int bin=xr.getMin(); bin <= xr.getMax(); bin++) {
                        correlation += mixture[bin] * weights[bin];
                        // Squares of the clipped weights, computed per combination.
                        spectrumSquares += Math.pow(weights[bin], 2);
                        mixtureSquares += Math.pow(mixture[bin], 2);

                    }

                }

                // The squared normalised correlation keeps its sign, so it lies between -1 and 1
                // and a placement against negative points is never kept. A mixture that is zero
                // over the ranges gives NaN, which never compares greater, so that combination is
                // never kept.
                correlation = Math.signum(correlation) * correlation * correlation / (mixtureSquares * spectrumSquares);
                if (correlation > this.bestScore) {
                    this.bestScore = correlation;
                    int indP = 0;
                    for(int z: interactions) {
                        ClusterKey peak2 = new ClusterKey(sampleKey, z);
                        // position should be negative
                        double position = -choice[indP++] / scale ;

                        // to prevent bogus -0.0
                        if(position == 0.0) {
                            position = 0.00001;
                        }
                        // Each offset becomes a fixed shift in ppm: 50 points at 100 points per
                        // ppm gives -0.5 ppm.
                        session.setShift(peak2, Shift.create(position, true));

                    }

                }

            }else {
                    // Goes one member deeper while the earlier members stay added in mixture.
                    enumerate(k + 1, choice, interactions, candidates, count);


            }

            // Removes this member's contribution before the next offset is tried.
            for (int j=this.peakRanges[peakNbr].getMin(); j <= this.peakRanges[peakNbr].getMax(); j++) {
                mixture[j + i] -= this.contributions[peakNbr][j];

            }

        }

    }




}
