/*
 * Estimates each compound's concentration by fitting a measured 1D spectrum as a bounded,
 * non-negative sum of per-compound model spectra. fitProfile unpacks FitSettings into
 * fitProfileWithRegions. That method keeps only clusters touching the inclusion regions and builds
 * a 0/1 point mask from inclusion minus exclusion regions. It then masks, bins and scales the
 * measured spectrum and every rendered compound spectrum the same way so their rows line up. The
 * model becomes a sparse points-by-compounds matrix solved by SparseFitter with per-compound
 * bounds, and failures yield a single ERROR entry.
 */
package bratenia.ccma.linearfit;

import bratenia.ccma.core.compute.spectrum.render.CompoundSpectrumRenderer;
import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.measure.Unit;
import bratenia.ccma.core.model.compound.ClusteredCompound;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.ClusterPeakRef;
import bratenia.ccma.core.model.compound.keys.ClusterRef;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.model.profile.estimate.ConcentrationEstimator;
import bratenia.utils.logging.Log;
import bratenia.utils.progress.ProgressMonitor;
import bratenia.utils.range.IntInterval;
import bratenia.utils.range.Interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.ojalgo.array.DenseArray;
import org.ojalgo.array.Primitive64Array;
import org.ojalgo.matrix.store.SparseStore;
import org.ojalgo.netio.BasicLogger;
import org.ojalgo.type.CalendarDateUnit;
import org.ojalgo.type.Stopwatch;

public class ConcentrationFitter {

	/**
	 * Reweighting passes given to SparseFitter.solveIteratively, which cuts them to one when the
	 * penalty factor is exactly 1.0.
	 */
	static int iterationCount = 5;

	public static Map<CompoundKey, Concentration> fitProfile(ProfileSettings profile, MetaProfile metaProfile, SortedMap<Compound,
			Set<ClusterRef> > regionsMap, FitSettings fitSettings, ProgressMonitor progress) {

		Log.debug("lfp exclusion regions: ");

		for(Interval region: fitSettings.getExclusionRegions()) {
			Log.debug(region.toString());
		}
		return fitProfileWithRegions(profile, metaProfile, regionsMap,
									new HashSet<Interval>(Arrays.asList(fitSettings.getInclusionRegions())),
									new HashSet<Interval>(Arrays.asList(fitSettings.getExclusionRegions())),
									fitSettings.getResolution(), fitSettings.getPenalty(), fitSettings.isUpperBounded(), fitSettings.getPotConcMultiplier(), progress);
	}

	/**
	 * Returns one concentration per fitted compound key, or a single entry under a fresh ERROR
	 * key; the cluster sets inside regionCompoundMap are pruned in place, so the caller sees them
	 * changed.
	 */
	public static Map<CompoundKey, Concentration> fitProfileWithRegions(ProfileSettings profile, MetaProfile model,
			SortedMap<Compound, Set<ClusterRef> > regionCompoundMap, Set<Interval> participatingRegionsPPM,
			Set<Interval> excludedRegionsPPM, int resolutionPts, double penaltyFactor,
			boolean isUpperBounded, double potConcMultiplier, ProgressMonitor progress) {
		Map<CompoundKey, Concentration> concentrations = new HashMap<CompoundKey, Concentration>();
		int ptsInSpectrum = profile.getPointCount();

		double[] wholeSpectrum = profile.getSpectrum().clone();

		Collection<Interval> simplifiedParticipatingRegionsPPM = Interval.simplify(participatingRegionsPPM);
		Collection<Interval> simplifiedExcludedRegionsPPM = Interval.simplify(excludedRegionsPPM);

		// Name order fixes each compound's model column, bound and coefficient index; compounds
		// with equal names share one entry, and the later cluster set replaces the earlier one.
		SortedMap<Compound, Set<ClusterRef>> psetCompoundMap = new TreeMap<Compound, Set<ClusterRef>>
		(new Comparator() {
			public int compareKeys(Compound d1, Compound d2) {
				return d1.getName().compareTo(d2.getName());
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareKeys((Compound) o1, (Compound) o2);
			}
		});
		for(Map.Entry<Compound, Set<ClusterRef>> entry: regionCompoundMap.entrySet()) {
			Set<ClusterRef> clusters = entry.getValue();
			Compound compound = entry.getKey();
			// Drops every cluster whose range misses all participating regions; a compound left
			// with no clusters is not fitted.
			clusters.removeIf((ClusterRef cluster) -> !overlapsRegions(compound, cluster.getClusterIndex(), participatingRegionsPPM));
			if(clusters.size()>0) {
				psetCompoundMap.put(compound, clusters);
			}
		}

		IntInterval domainPTS = new IntInterval(0, profile.getPointCount() - 1);

		// Each ppm region becomes point positions, is cut to whole points and clipped to the valid
		// indices; the sort does not change the flags filled below.
		List<IntInterval> selectedRegionRangePTS = simplifiedParticipatingRegionsPPM.stream().map((Interval d) -> {
			Interval range = convertToPts(d, profile);
			return range.toIntInterval().intersection(domainPTS);
		}).sorted(Comparator.comparingInt((IntInterval d) -> d.getStart())).collect(Collectors.toList());

		List<IntInterval> excludedRegionsPTS =  simplifiedExcludedRegionsPPM.stream().map((Interval d) -> {
			Interval range = convertToPts(d, profile);
			return range.toIntInterval().intersection(domainPTS);
		}).sorted(Comparator.comparingInt((IntInterval d) -> d.getStart())).collect(Collectors.toList());

		Log.debug("simplifiedParticipatingRegionsPPM= " + simplifiedParticipatingRegionsPPM);
		Log.debug("selectedRegionRangePTS= " + selectedRegionRangePTS);
		Log.debug("");

		Log.debug("simplifiedExcludedRegionsPPM= " + simplifiedExcludedRegionsPPM);
		Log.debug("excludedRegionsPTS= " + excludedRegionsPTS);

		// 1's and 0's filled in below // include these points from the spectrum
		double[] include = new double[ptsInSpectrum];
		// include1 marks points in any participating region, exclude clears points in any excluded
		// region, and include is their product, e.g. a point in both gives 1.0 × 0.0 = 0.0 and is
		// dropped.
		double[] include1 = new double[ptsInSpectrum];
		double[] exclude = new double[ptsInSpectrum];

		for(IntInterval irange: selectedRegionRangePTS) {
			irange.forEach((Integer point) -> {include1[point]=1.0;});
		}

		// fill so everything is 1 except the exclusions
		for(int i=0;i<ptsInSpectrum;++i) {
			exclude[i]= 1.0; }
		for(IntInterval irange: excludedRegionsPTS) {
			irange.forEach((Integer point) -> {exclude[point]=0.0;});
		}
		// multiply out to remove exclusions
		for(int i=0;i<ptsInSpectrum;i++) {
			include[i] = include1[i] * exclude[i]; }

		// preserve these as a double[] for passing and masking //
		// this is the object which carries the number of points to include, and therefore mask the spectrum and model
		double[] features_flag = include;

		// the order matters because the time to do operations such as binning scales directly with the number of transformed points
		// so we mask first and bin only the included points

		// store into an array as a dense (unsparse) array of primitives for ojAlgo //
		Stopwatch stopwatch = new Stopwatch();
		stopwatch.reset();

		// Keeps only flagged points, in order, so masked index k no longer matches spectrum point
		// k.
		double[] y1_units_maskedSpectrum1 = maskSpectrum(wholeSpectrum, features_flag);
		double[] y1_units_maskedSpectrum2;
		// bin if necessary: resolution controls how many points are summed into one //
		if(resolutionPts > 1) {
			// Binning runs on the already masked array, so one bin can join points on both sides
			// of an excluded gap.
			y1_units_maskedSpectrum2= binSpectrum(y1_units_maskedSpectrum1, resolutionPts);
		}
		else {
			y1_units_maskedSpectrum2 = y1_units_maskedSpectrum1;
		}

		// divide by the NMR1D scale factor //
		for(int i=0;i<y1_units_maskedSpectrum2.length;++i) {
			// compoundSpectrum divides the model by the same factor, keeping target and model on
			// one scale.
			y1_units_maskedSpectrum2[i] = y1_units_maskedSpectrum2[i] / profile.getNmr1DScaleFactor();
		}
		DenseArray target_y1 = Primitive64Array.FACTORY.copy(y1_units_maskedSpectrum2);

		BasicLogger.debug(" binned the spectrum in ", stopwatch.stop(CalendarDateUnit.MILLIS) );
		// satisfy the constructor argument //
		int nfeatures = y1_units_maskedSpectrum2.length;

		int compoundCount = psetCompoundMap.size();
		// With no compound left after cluster filtering the fit is skipped with code 4,
		// SparseFitter's message for no compounds in the regions.
		if(compoundCount ==0) {
			concentrations.put(errorCompound(), Concentration.forError(4.0));
			return concentrations;
		}

		SparseStore modelSpectra = SparseStore.PRIMITIVE64.make(nfeatures, compoundCount);
		stopwatch.reset();
		modelSpectra.reset();
		// nc is running column index, increments for each compound //
		int nc = 0;
		for (Map.Entry<Compound, Set<ClusterRef>> mapEntry: psetCompoundMap.entrySet()) {
			// Each column gets the same mask and binning as the target so its rows align with
			// target_y1.
			double[]singleComponentSpectrum = compoundSpectrum(profile, model, mapEntry.getKey(), mapEntry.getValue());
			double[] maskedSpectrum;
						// bin if necessary //
			if(resolutionPts > 1) {
				maskedSpectrum = binSpectrum(maskSpectrum(singleComponentSpectrum, features_flag),resolutionPts);
			}
			else {
				maskedSpectrum = maskSpectrum(singleComponentSpectrum, features_flag);
			}
			for(int featureIndex=0; featureIndex < maskedSpectrum.length; ++featureIndex) {
				// Zero and negative model values are left as implicit zeros in the sparse matrix.
				if(maskedSpectrum[featureIndex] > 0) {
					modelSpectra.set(featureIndex, nc, maskedSpectrum[featureIndex]);
				}
			}
			++nc;
		}

		BasicLogger.debug(" binned and stored the model in "+stopwatch.stop(CalendarDateUnit.MILLIS));

		ArrayList<Interval> boundsList = new ArrayList<Interval>();
		// Each bound is [0, hi], where hi is 1.0E10 when unbounded and otherwise the estimate
		// times potConcMultiplier, e.g. 2.0 × 1.1 = 2.2; an upper bound of exactly zero is
		// replaced by 1.0.
		psetCompoundMap.forEach((compound, clusters)->{
			double hi = 1.0E10;
			if(isUpperBounded) {
				double nConc = ConcentrationEstimator.estimate(profile, compound).getValue();
				hi = nConc * potConcMultiplier;
			}
			if(hi == 0) {
				hi = 1.0;
			}
			boundsList.add(new Interval(0.0, hi));
		});

		long t1 = System.currentTimeMillis(); // use milliseconds //
		// Null weights start every feature at 1; when penaltyFactor is not 1.0, later passes
		// weight features where the fit exceeds the target by that factor.
		FitResult fitResult = SparseFitter.solveIteratively(modelSpectra, false, target_y1, null, boundsList, iterationCount, penaltyFactor, progress);
		long t2 = System.currentTimeMillis();
		Log.debug("fitByQPsparse with OJAlgo "+ (t2-t1) + " milliseconds");
		Log.debug("reached a solution in "+ fitResult.getIterations() + " iterations");
		if(fitResult.getSolution()!=null) {
			int n=0;
			double[] coefficients = fitResult.getSolution();
			for(Compound compound : psetCompoundMap.keySet()) {
				concentrations.put(compound.getKey(), Concentration.of(coefficients[n++], true));
			}
		}
		else {
			// Only the ERROR entry is returned, carrying the solver's code, e.g. 1 for a failed
			// solver state or 3 for a matrix that is not positive semi-definite.
			concentrations.put(errorCompound(), Concentration.forError(fitResult.getErrorCode()));
		}
		return concentrations;
	}



	/**
	 * Renders the chosen clusters' peaks at the compound's reference concentration, then divides
	 * by the scale factor times that concentration so the column stands for one unit of
	 * concentration. Afterwards the compound is set to the concentration the model holds for its
	 * key.
	 */
	private static double[] compoundSpectrum(ProfileSettings profile, MetaProfile model,
			Compound compound, Set<ClusterRef> clusters) {
		int ptsInSpectrum = profile.getPointCount();

		double[] p = new double[ptsInSpectrum];

		Concentration extractedConc = model.getConcentration(compound.getKey());

		compound.setConcentration(compound.getReferenceConcentration());

		Set<ClusterPeakRef> keptPeaks = new HashSet<ClusterPeakRef>();

		clusters.forEach((ClusterRef cluster) -> {
			compound.forEachPeak(cluster.getClusterIndex(), (i) -> keptPeaks.add(new ClusterPeakRef(cluster.getClusterIndex(), i)));
		});

		CompoundSpectrumRenderer renderer = new CompoundSpectrumRenderer(compound, profile, keptPeaks, true);

		renderer.render(false, new double[][]{p});

		for(int i=0;i<ptsInSpectrum;++i) {
			// use a slightly different scaling here: divide by NMR1D scale
			// and effective heights of regions considered (normally protentially just 1)
			double referenceConcentration =  (compound.getReferenceConcentration().getValue());
			p[i] = p[i] / (profile.getNmr1DScaleFactor() * referenceConcentration );
		}
		compound.setConcentration(extractedConc);
		return p;
	}
	public static Interval convertToPts(Interval in_region, ProfileSettings profile) {
		double in_start = in_region.getStart();
		double in_end = in_region.getEnd();

		double out_start = profile.convert(Unit.PPM, Unit.PTS, in_start);
		double out_end = profile.convert(Unit.PPM, Unit.PTS, in_end);

		return new Interval(out_start, out_end);
	}

	/**
	 * compound must be a ClusteredCompound. Returns true when any region intersects the given
	 * cluster's range.
	 */
	private static boolean overlapsRegions(Compound compound, int clusterIndex,
			Set<Interval> regions) {
		// Stops at the first region meeting the cluster's range; an empty region set gives false.
		boolean doesOverlap = false;
		for(Interval region: regions) {
			if(region.intersection(((ClusteredCompound) compound).getClusterRange(clusterIndex, true))!=null) {
				doesOverlap = true;
				break;
			}
		}
		return doesOverlap;
	}

	private static double[] maskSpectrum(double[] spectrum, double[] mask) {
		double totalFeaturesMarked = 0.0;
		for(int i=0;i<spectrum.length; ++i) {
			totalFeaturesMarked += mask[i];
		}

		// Output length is the mask's sum, which equals the kept-point count because the mask
		// holds only 0.0 or 1.0; the mask must be at least as long as the spectrum.
		double[] maskedSpectrum = new double[(int)totalFeaturesMarked];

		int nf = 0;
		for(int ilist=0; ilist < spectrum.length; ilist++) {
			if(mask[ilist]==1.0) {
				maskedSpectrum[nf++] = spectrum[ilist];
			}
		}

		return maskedSpectrum;
	}

	private static double[] binSpectrum(double[] maskedSpectrum, int resolutionPts) {

		final int sizeOfSpectrum = maskedSpectrum.length;
		// Bin count rounds up, e.g. 10 points at resolution 3 give 4 bins holding 3, 3, 3 and 1
		// points.
		int binnedLength = (int) Math.ceil((double) sizeOfSpectrum/resolutionPts);
		double[] binnedSpectrum = new double[binnedLength];

		for(int basePtIndex = 0; basePtIndex < binnedLength; basePtIndex++) {
			int basePoint = basePtIndex * resolutionPts;
			int limit = Math.min(basePoint + resolutionPts, sizeOfSpectrum);
			double newValue = 0.0;
			for(int subPointIndex=basePoint; subPointIndex < limit; ++subPointIndex) {
				newValue += maskedSpectrum[subPointIndex];
			}
			binnedSpectrum[basePtIndex] = newValue;
		}

		return binnedSpectrum;
	}

	/**
	 * Each call draws a new random UUID, so every error key differs from the last.
	 */
	public static CompoundKey errorCompound() {
		return new CompoundKey(UUID.randomUUID(), 1L, "ERROR");
	}
}
