package bratenia.ccma.app.batch.operations.linearfit;

import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.ClusterKey;
import bratenia.ccma.core.model.compound.keys.ClusterRef;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.meta.CompoundRecord;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.linearfit.ConcentrationFitter;
import bratenia.ccma.linearfit.FitSettings;
import bratenia.ccma.linearfit.SparseFitter;
import bratenia.utils.logging.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The batch linear fit: the targets' concentrations fitted together to the spectrum, with their
 * clusters where the profile has them.
 */
public final class LinearFit {

    private LinearFit() {
    }

    /**
     * Fits the targets' concentrations within the fit settings' regions and writes them, marked as
     * fitted, into the profile. Targets with no cluster in the regions keep theirs. A failed fit
     * is logged and changes no concentration.
     */
    public static void fit(Set<Compound> targets, ProfileSettings spectrum, AutoFit.Settings settings, MetaProfile metaProfile, FitSettings fitSettings) {
        if (settings.cancelToken.isCancelled()) {
            return;
        }
        SortedMap<Compound, Set<ClusterRef>> regions = new TreeMap<>();
        for (Compound target : targets) {
            target.setSpectrum(spectrum);
            target.setProfile(metaProfile);
            Set<ClusterRef> clusters = new HashSet<>();
            for (ClusterKey cluster : settings.clustersOf(target)) {
                clusters.add(new ClusterRef(cluster.getIndex()));
            }
            regions.put(target, clusters);
        }
        Map<CompoundKey, Concentration> fitted = ConcentrationFitter.fitProfile(spectrum, metaProfile, regions, fitSettings, settings.progress);
        for (Concentration concentration : fitted.values()) {
            if (concentration.isError()) {
                Log.error("The linear fit failed: " + SparseFitter.errorMessages[(int) concentration.getErrorCode()]);
                return;
            }
        }
        for (Compound target : targets) {
            Concentration concentration = fitted.get(target.getKey());
            if (concentration != null) {
                metaProfile.setConcentration(target, concentration);
                settings.results.put(target, new CompoundRecord(metaProfile.getRecord(target.getKey())));
            }
        }
    }
}
