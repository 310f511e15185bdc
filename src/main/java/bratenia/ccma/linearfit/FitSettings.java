/*
 * Holds the options of one concentration fit: inclusion and exclusion regions in ppm, bin
 * resolution in points, the over-fit penalty, and whether each compound is capped at an estimate
 * times a multiplier. fromProfile fills these from the profile and application settings. copy
 * duplicates them with new region arrays, and the add methods put further exclusion regions in
 * front.
 */
package bratenia.ccma.linearfit;

import bratenia.ccma.application.settings.Settings;
import bratenia.ccma.core.measure.Unit;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.ui.fields.ranges.IntervalArrayField;
import bratenia.ccma.images.SpectrumRegions;
import bratenia.utils.range.Interval;

import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;

// Holds the inputs to the fit
public class FitSettings {
	private int resolution;
	private double penalty;
	private Interval[] exclusionRegions;
	private Interval[] inclusionRegions;
	private boolean upperBounded;
	private double potConcMultiplier;

	// inclusionRegions is a list of islands of permitted regions for fitting, rather than a single wide inclusion
	// region which may burb over other regions.... this helps solve the fitting subregions problem
	public FitSettings(Interval[] inclusionRegions, Interval[] exclusionRegions, int resolution, double penalty,
			boolean isUpperBounded, double potConcMultiplier) {
		this.resolution = resolution;
		this.penalty = penalty;
		// Arrays are kept by reference, so later changes to the passed arrays show through; copy
		// gives independent arrays.
		this.exclusionRegions = exclusionRegions;
		this.inclusionRegions = inclusionRegions;
		upperBounded = isUpperBounded;
		this.potConcMultiplier = potConcMultiplier; // e.g. this would be 1.1 when maximum peak height estimated 10% higher than found //
	}

	public static FitSettings copy(FitSettings source) {
		if(source==null) {throw new IllegalArgumentException();}
		double penalty = source.getPenalty();
		int resolution = source.getResolution();
		// ArrayUtils.addAll with a null second array returns a clone of the first, or null if that
		// is null, so the copy has its own arrays but shares the Interval objects.
		Interval[] exclusionRegions = ArrayUtils.addAll(source.getExclusionRegions(), (Interval[]) null);
		Interval[] inclusionRegions = ArrayUtils.addAll(source.getInclusionRegions(), (Interval[]) null);

		boolean isUpperBounded = source.isUpperBounded();

		double potConcMultiplier = source.getPotConcMultiplier();
		return new FitSettings(inclusionRegions, exclusionRegions, resolution, penalty, isUpperBounded, potConcMultiplier);
	}

	/**
	 * @return the resolution
	 */
	public int getResolution()
	{
		return resolution;
	}

	/**
	 * @return the penalty
	 */
	public double getPenalty()
	{
		return penalty;
	}

	/**
	 * @return the exclusionRegions
	 */
	public Interval[] getExclusionRegions(){return exclusionRegions;}

	public Interval[] getInclusionRegions(){ return inclusionRegions;}

	/**
	 * @param resolution
	 *            the resolution to set
	 */
	public void setResolution(int resolution)
	{
		this.resolution = resolution;
	}

	/**
	 * @param penalty
	 *            the penalty to set
	 */
	public void setPenalty(double penalty)
	{
		this.penalty = penalty;
	}

	/**
	 * @param excludedRegions
	 *            the excludedRegions to set
	 */
	public void setExclusionRegions(Interval[] excludedRegions)
	{
		this.exclusionRegions = excludedRegions;
	}

	public void setInclusionRegions(Interval[] inclusionRegions)
	{
		this.inclusionRegions = inclusionRegions;
	}

	public boolean isUpperBounded() {
		return upperBounded;
	}

	public void setUpperBounded(boolean upperBounded) {
		this.upperBounded = upperBounded;
	}

	public double getPotConcMultiplier() { return potConcMultiplier; }

	@Override
	public String toString() {
		String inc = "";
		String exc = "";
		// Both region arrays must be non-null here; every region, the last included, is followed
		// by a comma.
		for(Interval region: inclusionRegions) {
			inc += region.toShortString()+",";
		}
		for(Interval region: exclusionRegions) {
			exc += region.toShortString()+",";
		}
		return "inclusionRegions = " + inc +"\n"
		+"exclusionRegions_= " + exc
		+"\npenaltyFactor = " + penalty +" resolutionPts= " + resolution
		+ "\nisUpperBounded= " + upperBounded
		+ "\npotConcMultipler= " + potConcMultiplier;
	}

	public static FitSettings fromProfile(ProfileSettings profile) {
		// Inclusion spans point 0 through pointCount converted to ppm, so every point may take
		// part before exclusions apply.
		Interval wholeSpectrumPts = new Interval(0, profile.getPointCount());

		Interval wholeSpectrumPpm = SpectrumRegions.convert(wholeSpectrumPts, Unit.PTS, Unit.PPM, profile);
		Interval[] inclusionArray = new Interval[]{wholeSpectrumPpm};
		// Exclusions are the profile's non-swept regions plus those parsed from the
		// excludedregions setting, appended to the collection SpectrumRegions returned.
		Collection<Interval> nonSweptRegions = SpectrumRegions.getNonSweptRegions(profile);
		Interval[] exclusions = parseRegions(Settings.getString("profiler.conclinearfit.excludedregions"));

		for(Interval exclusion : exclusions) {
			nonSweptRegions.add(exclusion);
		}

		Interval[] allExcludedRegions = nonSweptRegions.stream().toArray(Interval[]::new);

		Settings.load();
		int resolution = Settings.getInt("profiler.conclinearfit.resolution");
		double penalty = Settings.getDouble("profiler.conclinearfit.penalty");

		// i.e. if the unconstrained box is false, the fit IS upperbounded //
		boolean upperBounded = !Settings.getBoolean("profiler.conclinearfit.unconstrained");
		double potConcMultiplier = Settings.getDouble("profiler.conclinearfit.potconcmultiplier");
		return new FitSettings(inclusionArray, allExcludedRegions, resolution, penalty, upperBounded, potConcMultiplier);
	}

	public static Interval[] parseRegions(String asString) {
		// Parsing is delegated to the interval array field, starting from an empty array; the
		// result is whatever that field accepts from the text.
		IntervalArrayField parser = new IntervalArrayField(new Interval[0], Interval.DEFAULT);
		parser.setText(asString);
		return parser.getValue();
	}

	public void addExclusionRegions(Interval[] extraRegions) {
		// Extra regions go in front of the existing ones; addAll returns a clone of whichever
		// array is non-null when the other is null.
		exclusionRegions = ArrayUtils.addAll(extraRegions, exclusionRegions);
	}
	public void addAllExclusionRegions(Collection<Interval> extraRegions) {
		// Converts the collection to an array and delegates, keeping the same front placement.
		addExclusionRegions(extraRegions.toArray(Interval[]::new));
	}

}
