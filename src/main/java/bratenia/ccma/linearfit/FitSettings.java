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
		this.exclusionRegions = exclusionRegions;
		this.inclusionRegions = inclusionRegions;
		upperBounded = isUpperBounded;
		this.potConcMultiplier = potConcMultiplier; // e.g. this would be 1.1 when maximum peak height estimated 10% higher than found //
	}

	/**
	 * Returns a new instance with its own region arrays; addAll with a null second array gives a
	 * copy of the first. The Interval elements are shared, and a null region array stays null.
	 */
	public static FitSettings copy(FitSettings p) {
		// A null source is rejected here rather than failing later on a getter call.
		if(p==null) {throw new IllegalArgumentException();}
		double lambda = p.getPenalty();
		int resolution = p.getResolution();
		Interval[] exclusionRegions = ArrayUtils.addAll(p.getExclusionRegions(), (Interval[]) null);
		Interval[] inclusionRegions = ArrayUtils.addAll(p.getInclusionRegions(), (Interval[]) null);

		boolean isUpperBounded = p.isUpperBounded();

		double potConcMultiplier = p.getPotConcMultiplier();
		FitSettings newp = new FitSettings(inclusionRegions, exclusionRegions, resolution, lambda, isUpperBounded, potConcMultiplier);
		return newp;
	}

	/**
	 * @return the resolution
	 */
	public int getResolution()
	{
		return resolution;
	}

	/**
	 * @return the lambda
	 */
	public double getPenalty()
	{
		return penalty;
	}

	/**
	 * @return the excludedRegions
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
	 * @param lambda
	 *            the lambda to set
	 */
	public void setPenalty(double lambda)
	{
		this.penalty = lambda;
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
		for(Interval disl: inclusionRegions) {
			inc += disl.toShortString()+",";
		}
		for(Interval disl: exclusionRegions) {
			exc += disl.toShortString()+",";
		}
		return "inclusionRegions = " + inc +"\n"
		+"exclusionRegions_= " + exc
		+"\npenaltyFactor = " + penalty +" resolutionPts= " + resolution
		+ "\nisUpperBounded= " + upperBounded
		+ "\npotConcMultipler= " + potConcMultiplier;
	}

	/**
	 * Builds settings for a whole-profile fit. It includes one region spanning points 0 to the
	 * point count, converted to ppm, and excludes the non-swept regions plus the configured
	 * excluded regions.
	 */
	public static FitSettings fromProfile(ProfileSettings profile) {
		double wholeSpectrumPPM = profile.getPointCount();
		Interval ppm = new Interval(0, wholeSpectrumPPM);

		Interval allRegions = SpectrumRegions.convert(ppm, Unit.PTS, Unit.PPM, profile);
		Interval[] inclusionArray = new Interval[]{allRegions};
		Collection<Interval> nonSweptRegions = SpectrumRegions.getNonSweptRegions(profile);
		// The excluded regions are read before Settings.load() below; only the numeric and boolean
		// values come after the reload.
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
		FitSettings fs = new FitSettings(inclusionArray, allExcludedRegions, resolution, penalty, upperBounded, potConcMultiplier);
		return fs;
	}

	/**
	 * Parses text through the same field type the interval array editor uses; it starts from an
	 * empty array and the default interval.
	 */
	public static Interval[] parseRegions(String asString) {
		IntervalArrayField parser = new IntervalArrayField(new Interval[0], Interval.DEFAULT);
		parser.setText(asString);
		return (Interval[]) parser.getValue();
	}

	/**
	 * The extra regions go in front of the existing ones. A new array is assigned, so an array
	 * already handed out by getExclusionRegions does not see them.
	 */
	public void addExclusionRegions(Interval[] extraRegions) {
		exclusionRegions = ArrayUtils.addAll(extraRegions, exclusionRegions);
	}
	public void addAllExclusionRegions(Collection<Interval> extraRegions) {
		addExclusionRegions(extraRegions.toArray(Interval[]::new));
	}

}
