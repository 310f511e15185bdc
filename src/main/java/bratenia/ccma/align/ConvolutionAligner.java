/*
 * Finds, for the unlocked clusters of one compound, the shifts whose rendered peaks best match the
 * observed spectrum, and writes them into a new working profile copied from a prototype. The
 * constructor binds the model to the spectrum and prototype, keeps the unlocked clusters and sizes
 * the per-cluster arrays. convolve renders each movable cluster once at its default shift, groups
 * clusters whose reach overlaps, and hands each group to pickSampleCount, which runs the recursive
 * enumerate search. The shared mixture array holds the sum of the shapes placed so far and must be
 * all zero when a group's search starts.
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
import bratenia.utils.logging.Log;
import bratenia.utils.ranges.DoubleRange;
import bratenia.utils.ranges.IntRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class for convoluting
 *
 */
public class ConvolutionAligner {
    /**
     * Compound model bound to the spectrum and prototype profile in the constructor and to the
     * working session in convolve; its cluster centers, bounds and peak shapes are what gets
     * rendered.
     */
    final Compound peakModel;
    final ProfileSettings         spectrum;
    /**
     * Key of the compound; joined with a cluster index to build the ClusterKey used for every
     * shift read and write, and used for the concentration.
     */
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
     * Height cutoff of epsilon times the spectrum height scale; a height scale of 1000 gives 0.1,
     * and scaled shapes below it are neither rendered nor counted in a cluster's range.
     */
    final double                        threshold;
    /**
     * Points per ppm, used to turn cluster bounds given in ppm into offsets in points.
     */
    final double                      scale;
    /**
     * best correlation being saved
     */
    double                            bestScore;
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
     * range of points covered by the peaks of each cluster
     */
    IntRange[] peakRanges;
    /**
     * observed spectrum
     */
    double                            weights[];
    /**
     * squared points of the observed spectrum
     */
    double[]                            squaredWeights;
    /**
     * current search window for the offset of each peak
     */
    IntRange[] searchWindows;
    /**
     * full window the offset of each peak may take
     */
    IntRange[] fullWindows;
    /**
     * original value we want not to overwrite
     */
    final double                              initialValue;
    /**
     * working profile that receives the aligned shifts
     */
    MetaProfile session;

    /**
     * Upper limit on offset combinations per group search; pickSampleCount raises the step until
     * the estimated count is at or below this.
     */
    int maxCombinations = 20000;

    public ConvolutionAligner(ProfileSettings spectrum, MetaProfile protoSession, Compound peakModel, ClusterKey[] peakArray) {
        peakModel.setSpectrum(spectrum);
        peakModel.setProfile(protoSession);

        this.peakModel = peakModel;

        sampleKey = peakModel.getKey();

        List<ClusterKey> peaksList = new ArrayList<>();

        // Locked clusters are dropped here, so they never enter peaks, stay marked fixed in
        // convolve and keep their shift.
        for(ClusterKey peak: peakArray) {
            int i = peak.getIndex();
            if(!this.peakModel.getCluster(i).isLocked()) {
                peaksList.add(peak);

            }

        }

        peaks = peaksList.toArray(new ClusterKey[peaksList.size()]);
        this.spectrum = spectrum;

        // Shifts found are written to this new profile, not to protoSession; only this compound's
        // concentration and state are copied in.
        session = new MetaProfile();

        session.setConcentration(sampleKey, protoSession.getConcentration(sampleKey));
        session.putCompoundState(protoSession.getCompoundState(sampleKey));

        // Worked case: with a height scale of 2000 the cutoff is 0.2.
        threshold = epsilon * spectrum.getHeightScale();

        int cnt = this.peakModel.getClusterCount();
        contributions = new double[cnt][spectrum.getPointCount()];
        mixture = new double[spectrum.getPointCount()];
        scale = spectrum.getPointsPerPpm();
        fixed = new boolean[cnt];
        intervals = new DoubleRange[cnt];
        peakRanges = new IntRange[cnt];
        searchWindows = new IntRange[cnt];
        fullWindows = new IntRange[cnt];
        // Read after the copy, so this is the prototype's concentration; convolve overwrites it
        // for the search and puts this value back at the end.
        initialValue = this.session.getConcentration(sampleKey).getValue();

        weights = spectrum.getData().clone();
        // Squares are computed once here so the scoring loop in enumerate only sums them for each
        // combination.
        squaredWeights = spectrum.getData().clone();
        for (int i=0; i < squaredWeights.length; i++) {
            squaredWeights[i] *= squaredWeights[i];
        }
    }

    /**
     * Aligns the peaks and returns the working profile.
     */
    public MetaProfile convolve() {
        // Flag is set for the whole run and cleared just before the profile is returned.
        session.setFlag("snapper", true);

        session.setConcentration(sampleKey, Concentration.create(3, false)); //TODO check if 3 really always OK to start

        Log.log("Convoluting " + peakModel.getName());



        // Every cluster starts fixed and only the unlocked peaks are released, so other clusters
        // join groups as partners with a single candidate offset.
        for(int i=0; i < peakModel.getClusterCount(); i++) {
            fixed[i] = true;
        }

        for(ClusterKey peak : peaks) {
            fixed[peak.getIndex()] = false;
        }

        // First pass: each movable cluster is reset to the default shift, rendered once, and its
        // contribution, point range, offset windows and reach interval are recorded.
        for(ClusterKey peak : peaks) {
            int peakNbr = peak.getIndex();

            // Kept so the shift can be put back if the cluster renders nothing.
            double originalVal            = session.getShift(peak).getPpm();

            session.setShift(peak, Shift.DEFAULT);
            // refresh the model with the reset shift
            peakModel.setProfile(session);

            // Floor and ceil round inward, so the window stays inside the cluster bounds. With 100
            // points per ppm, a center of 2.0 and bounds of 1.5 and 2.5, this gives 50 and -50.
            double lowerShift = Math.floor(scale * (peakModel.getClusterCenter(peakNbr) - peakModel.getCluster(peakNbr).getLowerBound()));
            double greaterShift = Math.ceil(scale * (peakModel.getClusterCenter(peakNbr) - peakModel.getCluster(peakNbr).getUpperBound()));

            searchWindows[peakNbr] = new DoubleRange(lowerShift, greaterShift).toIntRange();
            // Full window; refined windows in searchWindows are clipped back to it.
            fullWindows[peakNbr] = new DoubleRange(lowerShift, greaterShift).toIntRange();

            DoubleRange renderedRange = null;

            List<PeakShape> list = new ArrayList<>();

            // mixture is reused as scratch output for the renderer and must start empty so the
            // copy below holds only this cluster.
            for(int i=0; i < spectrum.getPointCount(); i++) {
                mixture[i] = 0.0;

            }

            for(int j=0; j<peakModel.getPeakCount(peakNbr); j++) {

                // Heights and widths are scaled into the spectrum's units; shapes under the
                // threshold add no range and no shape.
                double standardizedWeight = spectrum.getHeightScale() * peakModel.getPeakHeight(peakNbr, j);
                if(standardizedWeight < threshold) {
                    continue;
                }

                double standardizedWidth = spectrum.getWidthScale() * peakModel.getPeakWidth(peakNbr, j);
                double position          = spectrum.convert(Unit.PPM, Unit.PTS, peakModel.getPeakPosition(peakNbr, j));
                double confidence        = 0.95;

                // Each shape's 95% range in points; the union across the cluster's shapes gives
                // the span worth rendering and scoring.
                DoubleRange range =
                        PeakStatistics.confidenceRange(position, standardizedWidth, confidence);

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
            // No shape is above the threshold or inside the spectrum. The cluster stays fixed at its
            // earlier shift with a null interval, so grouping skips it.
            if(renderedRange == null) {
                fixed[peakNbr] = true;

                session.setShift(peak, Shift.of(originalVal));

                continue;

            }

            this.peakRanges[peakNbr] = renderedRange.toIntRange();
            // Offsets that would move the rendered range past either end of the spectrum are not
            // tried.
            fullWindows[peakNbr] = fullWindows[peakNbr].intersection(new IntRange(-peakRanges[peakNbr].getMin(), spectrum.getPointCount() - 1 - peakRanges[peakNbr].getMax()));
            // Worked case: with 1000 points and a rendered range of 100..200, offsets are limited
            // to -100..799, so the shifted range stays within 0..999.
            searchWindows[peakNbr] = fullWindows[peakNbr];
            this.intervals[peakNbr] = null;

            PeakShape[] arr = list.toArray(new PeakShape[list.size()]);

            PeakShapeRenderer renderer = new PeakShapeRenderer(arr);

            // The shapes are drawn into the zeroed mixture, which is then copied as the cluster's
            // unshifted contribution so mixture is free for the shared sum later.
            renderer.render(false, new double[][] { mixture });

            for(int i=0; i < spectrum.getPointCount(); i++) {
                this.contributions[peakNbr][i] = mixture[i];
            }

            double center = peakModel.getClusterCenter(peakNbr);
            // Reach interval: the rendered range widened by the cluster's distances from center to
            // bounds in points; it is used only to decide which clusters are searched together.
            this.intervals[peakNbr] = renderedRange.extend(-(peakModel.getCluster(peakNbr).getLowerBound() - center) * scale, (center - peakModel.getCluster(peakNbr).getUpperBound()) * scale);


        }

        for(int i=0; i < spectrum.getPointCount(); i++) {
            mixture[i] = 0.0;
        }

        // Second pass: each still-movable peak leads a group of overlapping clusters whose offsets
        // are searched jointly, repeating with finer steps until the search is exhaustive.
        for(int i=0; i < peaks.length; i++) {

            ClusterKey peak = peaks[i];
            int peakNbr = peak.getIndex();
            if (!fixed[peakNbr]) {
                int                   num           = 1;
                List<Integer>         interactions  = new ArrayList<>();

                interactions.add(peakNbr);

                // The group's range grows as members join, but the required overlap below is
                // measured against the lead peak's own interval.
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
                        // Pairs whose intervals share less than 75 points are searched separately.
                        if (intersection == null || intersection.getLength() < 75) {
                            continue;

                        }

                        interactions.add(peakNbr2);

                        // Fixed partners join the group so their shape is part of the mixture, but
                        // only movable ones count toward the limit of three.
                        if (!this.fixed[peakNbr2]) {
                            num += 1;

                        }

                        interactionRange = interactionRange.union(this.intervals[peakNbr2]);
                        if (num == 3) {
                            break;

                        }

                    }

                }

                // Sorting by cluster index fixes the nesting order of enumerate regardless of the
                // order of peaks.
                Collections.sort(interactions);

                for (int j=0; j < spectrum.getPointCount(); j++) {
                    mixture[j] = 0.0;

                }

                // Runs the search for this group, writes the best shifts into session and returns
                // the step used.
                int  count = pickSampleCount(interactions);

                // A step above one means a coarse search; each movable member's window is narrowed
                // to plus or minus the step around its best offset and clipped to its full window.
                // Best offset 40 with step 3 gives 37..43.
                if (count != 1) {
                    for (int j : interactions) {
                        if (!this.fixed[j]) {

                            ClusterKey peak3 = new ClusterKey(sampleKey, j);
                            this.searchWindows[j] = new DoubleRange(
                                    this.session.getShift(peak3).toPoints(spectrum) - count,
                                    this.session.getShift(peak3).toPoints(spectrum) + count).toIntRange();
                            this.searchWindows[j] = this.searchWindows[j].intersection(this.fullWindows[j]);

                        }

                    }

                    // Repeats the same lead peak so the narrowed windows are searched at a finer
                    // step.
                    i--;
                } else {
                    // Exhaustive result reached. With three movable members only the lead is
                    // fixed, so its partners can be regrouped later; otherwise the whole group is
                    // fixed.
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


        // restore the original concentration
        session.setConcentration(sampleKey, Concentration.of(initialValue));
        // Clears the flag set at the start of convolve.
        session.setFlag("snapper", false);

        return session;
    }

    /**
     * Builds each member's candidate offsets, picks the coarsest step that keeps the combination
     * count within maxCombinations, resets the best score and runs enumerate; mixture must be all
     * zero on entry.
     */
    public int pickSampleCount(List<Integer> interactions) {

        List<IntRange> candidates = new ArrayList<>();
        for (int peakNbr : interactions) {
            double                   offset        = 0.0;
            ClusterKey            peak          = new ClusterKey(sampleKey, peakNbr);
            double                   l             = 0;
            double                   r             = 0;
            // A fixed member gets a single candidate at its current shift in points, so it is
            // placed but never moved.
            if (this.fixed[peakNbr]) {
                offset = this.session.getShift(peak).toPoints(spectrum);

                l      = offset;
                r      = offset;
            } else {
                l      = this.searchWindows[peakNbr].getMin();
                r      = this.searchWindows[peakNbr].getMax();
            }

            IntRange range = new DoubleRange(l, r).toIntRange();
            candidates.add(range);

        }

        int sampleCount = 0;
        double volume;

        // coarsen the step until the number of combinations is small enough
        do {
            // Worked case: two movable members with 201-point windows give 40401 combinations at
            // step 1, above 20000; at step 2 about 100 times 100, so 2 is used. Fixed members are
            // left out of the product.
            sampleCount += 1;

            volume      = 1;

            for (int i=0; i < candidates.size(); i++) {
                int k = interactions.get(i);
                if (!this.fixed[k]) {
                    volume *= (candidates.get(i).getSize() / sampleCount);

                }

            }

        } while (volume > maxCombinations);

        // Reset per group, so only a positive correlation writes shifts and an earlier group's
        // score does not block this one.
        bestScore = 0.0;

        enumerate(0, new int[interactions.size()], interactions, candidates, sampleCount);

        return sampleCount;
    }

    /**
     * Depth-first search: level k places member k at each candidate offset in steps of count, adds
     * its contribution into mixture, recurses or scores, then subtracts it, so mixture is back to
     * its prior state after each placement.
     */
    public void enumerate(int k, int[] choice, List<Integer> interactions, List<IntRange> candidates,int count) {
        int peakNbr = interactions.get(k);

        for (int i=candidates.get(k).getMin(); i <= candidates.get(k).getMax(); i+= count) {
            choice[k] = i;

            // Contribution points j land at j plus the offset; for movable members the full-window
            // clip keeps that inside the spectrum.
            for (int j=peakRanges[peakNbr].getMin(); j <= peakRanges[peakNbr].getMax(); j++) {
                mixture[j + i] += this.contributions[peakNbr][j];

            }

            // All members are placed, so mixture holds the whole group and the placement is
            // scored.
            if (k == interactions.size() - 1) {
                List<IntRange> intervals = new ArrayList<IntRange>();

                for (int nbr=0; nbr < interactions.size(); nbr++) {
                    int pk = interactions.get(nbr);
                    // Each member's point range is moved by its chosen offset; scoring only covers
                    // these points so the rest of the spectrum does not dilute the score.
                    intervals.add(nbr, this.peakRanges[pk].offset(choice[nbr], choice[nbr]));

                }

                // Sorting then merging counts shared points once; 10..30 and 25..50 become 10..50.
                Collections.sort(intervals);

                int j = 0;

                // merge overlapping ranges
                while (j < intervals.size() - 1) {
                    IntRange inter1 = intervals.get(j);
                    IntRange inter2 = intervals.get(j + 1);
                    if (inter1.intersects(inter2)) {
                        // Both neighbours are removed at the same index and their union inserted
                        // there, and j is not advanced so the union can absorb the next range too.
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
                        spectrumSquares += squaredWeights[bin];
                        mixtureSquares += Math.pow(mixture[bin], 2);

                    }

                }

                // The squared normalised correlation keeps its sign, so it lies between -1 and 1
                // and a placement against negative points is never kept. An all-zero mixture over
                // the ranges gives NaN, which never compares greater.
                correlation = Math.signum(correlation) * correlation * correlation / (mixtureSquares * spectrumSquares);
                // A better score rewrites the shift of every member, fixed ones with their
                // unchanged offset, converting the offset in points back to a shift.
                if (correlation > this.bestScore) {
                    this.bestScore = correlation;
                    int indP = 0;
                    for(int z: interactions) {
                        ClusterKey peak2 = new ClusterKey(sampleKey, z);
                        session.setShift(peak2, Shift.fromPoints(choice[indP++], spectrum, true));

                    }

                }

            }else {
                    // Places the next member with the current offsets of the earlier members still
                    // in mixture.
                    enumerate(k + 1, choice, interactions, candidates, count);


            }

            // Undoes this placement so the next offset and sibling branches see only the members
            // currently placed.
            for (int j=peakRanges[peakNbr].getMin(); j <= peakRanges[peakNbr].getMax(); j++) {
                mixture[j + i] -= this.contributions[peakNbr][j];

            }

        }

    }




}
