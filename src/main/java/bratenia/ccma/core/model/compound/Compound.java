package bratenia.ccma.core.model.compound;

import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;

import java.util.function.IntConsumer;

/**
 * A library compound: clusters of peaks, placed on a spectrum given by setSpectrum. Its
 * concentration, cluster shifts and cluster locks are read live from the MetaProfile given to
 * setProfile, so a change made there moves the clusters at once. Compounds are ordered by name.
 */
public interface Compound extends Comparable<Compound> {

    /**
     * One cluster of peaks: its library search window in ppm and whether it is locked in place.
     */
    interface Cluster {
        boolean isLocked();

        double getLowerBound();

        double getUpperBound();
    }

    CompoundKey getKey();

    String getName();

    int getClusterCount();

    Cluster getCluster(int cluster);

    int getPeakCount(int cluster);

    void setSpectrum(ProfileSettings spectrum);

    void setProfile(MetaProfile profile);

    /**
     * The cluster's centre in ppm: the library centre plus the cluster's shift.
     */
    double getClusterCenter(int cluster);

    /**
     * The peak's position in ppm, moved by the cluster's shift.
     */
    double getPeakPosition(int cluster, int peak);

    /**
     * The peak's intensity: the concentration in mM times the library intensity in protons.
     */
    double getPeakHeight(int cluster, int peak);

    /**
     * The peak's full width at half height in ppm on the spectrum given to setSpectrum.
     */
    double getPeakWidth(int cluster, int peak);

    Concentration getConcentration();

    void setConcentration(Concentration concentration);

    /**
     * The concentration of the spectrum's reference; 1 mM when there is none.
     */
    Concentration getReferenceConcentration();

    void forEachPeak(int cluster, IntConsumer action);

    @Override
    default int compareTo(Compound other) {
        int result = getName().compareTo(other.getName());
        return result != 0 ? result : getKey().compareTo(other.getKey());
    }
}
