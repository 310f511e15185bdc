package bratenia.ccma.app.batch.operations.linearfit;

import bratenia.ccma.align.PeakAligner;
import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.ClusterKey;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.meta.CompoundRecord;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.ui.dialogs.progress.ProgressDialog;
import bratenia.ccma.linearfit.FitSettings;
import bratenia.utils.progress.ProgressMonitor;

import java.util.Map;
import java.util.Set;

/**
 * The batch compound snapping: the clusters of each target moved to where the spectrum has them.
 */
public final class CompoundSnap {

    /**
     * What a snap works with, as for {@link AutoFit.Settings}; a snap fits no concentration, so it
     * reads neither the progress nor the fit settings.
     */
    public static class Settings extends AutoFit.Settings {
        public Settings(ProgressMonitor progress, ProgressDialog.CancelToken cancelToken, Map results, FitSettings fitSettings,
                        Set<ClusterKey> clusters, MetaProfile targetClearedMetaProfile, MetaProfile referenceMetaProfile) {
            super(progress, cancelToken, results, fitSettings, clusters, targetClearedMetaProfile, referenceMetaProfile, null);
        }
    }

    private CompoundSnap() {
    }

    /**
     * Moves the unlocked clusters of each target the profile holds with the peak aligner, as fixed
     * shifts in the profile. Locked clusters and the concentrations stay as they are.
     */
    public static void snap(Set<Compound> targets, ProfileSettings spectrum, Settings settings, MetaProfile metaProfile) {
        for (Compound target : targets) {
            if (settings.cancelToken.isCancelled()) {
                return;
            }
            CompoundKey key = target.getKey();
            if (metaProfile.containsCompound(key)) {
                Concentration concentration = metaProfile.getConcentration(key);
                target.setSpectrum(spectrum);
                target.setProfile(metaProfile);
                new PeakAligner(spectrum, metaProfile, target, settings.clustersOf(target)).solve();
                // The aligner puts the concentration back without its fitted mark.
                metaProfile.setConcentration(key, concentration);
                settings.results.put(target, new CompoundRecord(metaProfile.getRecord(key)));
            }
        }
    }
}
