/*
 * Places a library compound on a spectrum. The library clusters and peaks are copied into
 * immutable lists at construction; the spectrum given to setSpectrum supplies the frequency that
 * turns widths from Hz into ppm and the reference concentration, while the MetaProfile given to
 * setProfile supplies the concentration, cluster shifts and locks, read anew on every call.
 * Without a profile, shifts are zero, nothing is locked and the concentration lives in a local
 * field that starts at 1 mM. Equality and hash code go by key only.
 */
package bratenia.ccma.core.model.compound;

import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.model.compound.keys.ClusterKey;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.values.Shift;
import bratenia.utils.range.Interval;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * The compound implementation: library clusters, each a list of peaks given by position (ppm),
 * intensity (protons) and width (Hz).
 */
public final class ClusteredCompound implements Compound {

    /**
     * A library peak.
     */
    public static final class PeakData {
        final double ppm;
        final double height;
        final double width;

        public PeakData(double ppm, double height, double width) {
            this.ppm = ppm;
            this.height = height;
            this.width = width;
        }
    }

    /**
     * A library cluster: centre and search window in ppm, and its peaks.
     */
    public static final class ClusterData {
        final double center;
        final double lower;
        final double upper;
        final List<PeakData> peaks;

        public ClusterData(double center, double lower, double upper, List<PeakData> peaks) {
            this.center = center;
            this.lower = lower;
            this.upper = upper;
            // List.copyOf copies the peaks and rejects null elements, so later changes to the
            // caller's list do not reach the cluster.
            this.peaks = List.copyOf(peaks);
        }
    }

    private final CompoundKey key;
    private final List<ClusterData> clusters;
    /**
     * Both stay null until their setters are called; getPeakWidth reads the spectrum without a
     * check, so setSpectrum must come before it.
     */
    private ProfileSettings spectrum;
    private MetaProfile profile;
    /**
     * Used only while no profile is set; it is not carried into a profile given later.
     */
    private Concentration concentration = Concentration.of(1.0);

    public ClusteredCompound(CompoundKey key, List<ClusterData> clusters) {
        this.key = key;
        this.clusters = List.copyOf(clusters);
    }

    /**
     * A new compound with this compound's clusters under another key.
     */
    public ClusteredCompound withKey(CompoundKey newKey) {
        // The new compound starts with no spectrum or profile and at 1 mM; the immutable cluster
        // list is shared.
        return new ClusteredCompound(newKey, clusters);
    }

    @Override
    public CompoundKey getKey() {
        return key;
    }

    @Override
    public String getName() {
        return key.getName();
    }

    @Override
    public int getClusterCount() {
        return clusters.size();
    }

    @Override
    public Cluster getCluster(int cluster) {
        ClusterData data = clusters.get(cluster);
        // The view reads the profile on each call, so a lock set after getCluster still shows; the
        // bounds are the library window, without the shift.
        return new Cluster() {
            @Override
            public boolean isLocked() {
                return profile != null && profile.isLocked(new ClusterKey(key, cluster));
            }

            @Override
            public double getLowerBound() {
                return data.lower;
            }

            @Override
            public double getUpperBound() {
                return data.upper;
            }
        };
    }

    @Override
    public int getPeakCount(int cluster) {
        return clusters.get(cluster).peaks.size();
    }

    @Override
    public void setSpectrum(ProfileSettings spectrum) {
        this.spectrum = spectrum;
    }

    @Override
    public void setProfile(MetaProfile profile) {
        this.profile = profile;
    }

    /**
     * Zero without a profile; otherwise the shift the profile keeps under ClusterKey(key,
     * cluster), in ppm.
     */
    private double shift(int cluster) {
        return profile == null ? 0.0 : profile.getShift(new ClusterKey(key, cluster)).getPpm();
    }

    @Override
    public double getClusterCenter(int cluster) {
        return clusters.get(cluster).center + shift(cluster);
    }

    @Override
    public double getPeakPosition(int cluster, int peak) {
        return clusters.get(cluster).peaks.get(peak).ppm + shift(cluster);
    }

    @Override
    public double getPeakHeight(int cluster, int peak) {
        // E.g. 2 mM times 3 protons gives 6; since getConcentration is used, the profile's value
        // wins whenever one is set.
        return getConcentration().getValue() * clusters.get(cluster).peaks.get(peak).height;
    }

    @Override
    public double getPeakWidth(int cluster, int peak) {
        // E.g. a width of 1.2 at a frequency of 600 gives 0.002 ppm.
        return clusters.get(cluster).peaks.get(peak).width / spectrum.getFrequency();
    }

    /**
     * The ppm range from the lowest to the highest peak of the cluster, widened by each peak's
     * width, with or without the cluster's shift.
     */
    public Interval getClusterRange(int cluster, boolean withShift) {
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        for (int peak = 0; peak < getPeakCount(cluster); peak++) {
            double position = withShift ? getPeakPosition(cluster, peak) : clusters.get(cluster).peaks.get(peak).ppm;
            // Without a spectrum widths count as zero; e.g. peaks at 1.0 and 1.2 with width 0.01
            // give 0.99 to 1.21. With no peaks, low stays +infinity and high -infinity.
            double width = spectrum == null ? 0.0 : getPeakWidth(cluster, peak);
            low = Math.min(low, position - width);
            high = Math.max(high, position + width);
        }
        return new Interval(low, high);
    }

    @Override
    public Concentration getConcentration() {
        return profile == null ? concentration : profile.getConcentration(key);
    }

    @Override
    public void setConcentration(Concentration concentration) {
        if (profile == null) {
            this.concentration = concentration;
        } else {
            profile.setConcentration(key, concentration);
        }
    }

    @Override
    public Concentration getReferenceConcentration() {
        // A missing spectrum, or a reference concentration of zero, below zero or NaN, falls back
        // to 1 mM, so the result is always positive.
        double value = spectrum == null ? 0.0 : spectrum.getReference().getConcentration();
        return Concentration.of(value > 0 ? value : 1.0);
    }

    @Override
    public void forEachPeak(int cluster, IntConsumer action) {
        for (int peak = 0; peak < getPeakCount(cluster); peak++) {
            action.accept(peak);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Any Compound with an equal key is equal, whatever its clusters, spectrum or profile;
        // hashCode agrees by using the key's hash.
        return obj instanceof Compound && ((Compound) obj).getKey().equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
