package bratenia.ccma.core.model.settings;

import bratenia.ccma.core.filter.CompoundFilter;
import bratenia.ccma.core.measure.Unit;
import bratenia.ccma.core.model.processing.effects.Effect;
import bratenia.ccma.core.model.processing.effects.EffectChain;
import bratenia.ccma.core.model.profile.Profile;
import bratenia.utils.range.Interval;

import java.util.ArrayList;
import java.util.List;

/**
 * One spectrum with its settings: the raw points, the points per ppm, the reference (where 0 ppm
 * lies, its concentration and the spectrometer frequency), the normalization, the library it is
 * profiled against, its exclusion regions, its compound filter and its effect chain. update runs
 * the raw points through the effect chain into the processed spectrum.
 */
public class ProfileSettings implements Profile {

    /**
     * The spectrum's reference: the position in points of 0 ppm, the reference compound's
     * concentration in mM and the spectrometer frequency in MHz.
     */
    public static final class Reference {
        private final double position;
        private final double concentration;
        private final double frequency;

        public Reference(double position, double concentration, double frequency) {
            this.position = position;
            this.concentration = concentration;
            this.frequency = frequency;
        }

        public double getPosition() {
            return position;
        }

        public double getConcentration() {
            return concentration;
        }

        public double getFrequency() {
            return frequency;
        }

        public double getDerivedReferenceFrequency() {
            return frequency;
        }

        public Reference withPosition(double newPosition) {
            return new Reference(newPosition, concentration, frequency);
        }
    }

    private double[] points = new double[0];
    private double pointsPerPpm = 1.0;
    private Reference reference = new Reference(0.0, 0.0, 600.0);
    private double normalization = 1.0;
    private String libraryKey = "default";
    private List<Interval> exclusionRegions = new ArrayList<>();
    private CompoundFilter compoundFilter;
    private EffectChain effectChain = new EffectChain();
    private transient double[] processed;

    public ProfileSettings() {
    }

    /**
     * A copy of the given settings; later changes to either do not reach the other.
     */
    public ProfileSettings(Profile profile) {
        ProfileSettings other = (ProfileSettings) profile;
        points = other.points.clone();
        pointsPerPpm = other.pointsPerPpm;
        reference = other.reference;
        normalization = other.normalization;
        libraryKey = other.libraryKey;
        exclusionRegions = new ArrayList<>(other.exclusionRegions);
        compoundFilter = other.compoundFilter;
        effectChain = new EffectChain(other.effectChain);
        processed = other.processed == null ? null : other.processed.clone();
    }

    /**
     * Runs the raw points through the effect chain into the processed spectrum.
     */
    public void update(boolean notify, boolean force) {
        double[] result = points.clone();
        for (Effect effect : effectChain.getEffects()) {
            result = effect.apply(result, this);
        }
        processed = result;
    }

    public void configure(boolean notify, boolean force) {
        update(notify, force);
    }

    public void load(boolean notify, boolean force) {
        update(notify, force);
    }

    @Override
    public void ensureLoaded() {
        if (processed == null) {
            update(false, true);
        }
    }

    /**
     * The processed spectrum; the raw points until update has run.
     */
    public double[] getSpectrum() {
        return processed != null ? processed : points;
    }

    public double[] getData() {
        return getSpectrum();
    }

    public double[] getRawSpectrum() {
        return points;
    }

    /**
     * Replaces the raw points; call update to process them.
     */
    public void setSpectrum(double[] points) {
        this.points = points.clone();
        processed = null;
    }

    public int getSize() {
        return points.length;
    }

    public int getPointCount() {
        return getSize();
    }

    public double getFrequency() {
        return reference.getFrequency();
    }

    public double getPointsPerPpm() {
        return pointsPerPpm;
    }

    public void setPointsPerPpm(double pointsPerPpm) {
        this.pointsPerPpm = pointsPerPpm;
    }

    public double getWidthScale() {
        return pointsPerPpm;
    }

    public Normalization getNormalization() {
        return Normalization.of(normalization);
    }

    public void setNormalization(Normalization normalization) {
        this.normalization = normalization.getValue();
    }

    public double getHeightScale() {
        return normalization;
    }

    public double getScaleFactor() {
        return normalization;
    }

    public double getNmr1DScaleFactor() {
        return normalization;
    }

    public Reference getReference() {
        return reference;
    }

    public Reference getReferenceSettings() {
        return reference;
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }

    /**
     * Converts a position between ppm and points: ppm = (reference position - point) / points per
     * ppm.
     */
    public double convert(Unit from, Unit to, double value) {
        if (from == to) {
            return value;
        }
        return from == Unit.PPM ? reference.getPosition() - value * pointsPerPpm : (reference.getPosition() - value) / pointsPerPpm;
    }

    public EffectChain getEffectChain() {
        return effectChain;
    }

    /**
     * Makes the given step the only one in the effect chain; null empties the chain.
     */
    public void setProcessingStep(Effect effect) {
        effectChain.getEffects().clear();
        if (effect != null) {
            effectChain.getEffects().add(effect);
        }
    }

    @Override
    public String getLibraryKey() {
        return libraryKey;
    }

    /**
     * The exclusion regions in ppm; the live list.
     */
    public List<Interval> getExclusionRegions() {
        return exclusionRegions;
    }

    public CompoundFilter getCompoundFilter() {
        return compoundFilter;
    }

    public void setCompoundFilter(CompoundFilter compoundFilter) {
        this.compoundFilter = compoundFilter;
    }
}
