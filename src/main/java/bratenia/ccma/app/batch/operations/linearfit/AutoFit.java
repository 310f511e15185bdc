package bratenia.ccma.app.batch.operations.linearfit;

import bratenia.ccma.align.ConvolutionAligner;
import bratenia.ccma.core.images.ExclusionRegions;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.ClusterKey;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.ui.dialogs.progress.ProgressDialog;
import bratenia.ccma.linearfit.FitSettings;
import bratenia.utils.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The batch auto-fit: the clusters of each target are aligned to the spectrum, then the targets'
 * concentrations are fitted together.
 */
public final class AutoFit {

    /**
     * What a batch fit or snap works with besides the spectrum and the file's profile.
     */
    public static class Settings {
        final ProgressMonitor progress;
        final ProgressDialog.CancelToken cancelToken;
        final Map results;
        final FitSettings fitSettings;
        final Set<ClusterKey> clusters;

        /**
         * The file's profile with the targets cleared, and the reference profile with its
         * spectrum, are what the batch run prepares besides; the operations work on the file's own
         * profile, keeping its cluster locks, and do not read them.
         *
         * @param progress receives the progress of the concentration fit; may be null
         * @param cancelToken when set, no further target is aligned and nothing is fitted
         * @param results receives, for each target given a new record, the target (Compound) and a
         *                copy of its record (CompoundRecord)
         * @param fitSettings the settings of an auto-fit's concentration fit; null for the
         *                    spectrum's own, with its exclusion regions
         * @param clusters the clusters that are aligned and fitted; null for every cluster of each
         *                 target
         */
        public Settings(ProgressMonitor progress, ProgressDialog.CancelToken cancelToken, Map results, FitSettings fitSettings,
                        Set<ClusterKey> clusters, MetaProfile targetClearedMetaProfile, MetaProfile referenceMetaProfile,
                        ProfileSettings referenceSettings) {
            this.progress = progress;
            this.cancelToken = cancelToken;
            this.results = results;
            this.fitSettings = fitSettings;
            this.clusters = clusters;
        }

        /**
         * The target's clusters that take part.
         */
        List<ClusterKey> clustersOf(Compound target) {
            List<ClusterKey> keys = new ArrayList<>();
            for (int c = 0; c < target.getClusterCount(); c++) {
                ClusterKey key = new ClusterKey(target.getKey(), c);
                if (clusters == null || clusters.contains(key)) {
                    keys.add(key);
                }
            }
            return keys;
        }
    }

    private AutoFit() {
    }

    /**
     * Aligns the unlocked clusters of each target with the convolution aligner, writing their
     * shifts into the profile, then fits the targets' concentrations as {@link LinearFit} does.
     */
    public static void fit(Set<Compound> targets, ProfileSettings spectrum, Settings settings, MetaProfile metaProfile) {
        for (Compound target : targets) {
            if (settings.cancelToken.isCancelled()) {
                return;
            }
            List<ClusterKey> clusters = settings.clustersOf(target);
            MetaProfile aligned = new ConvolutionAligner(spectrum, metaProfile, target, clusters.toArray(new ClusterKey[0])).convolve();
            for (ClusterKey cluster : clusters) {
                metaProfile.setShift(cluster, aligned.getShift(cluster));
            }
        }
        FitSettings fitSettings = settings.fitSettings;
        if (fitSettings == null) {
            fitSettings = FitSettings.fromProfile(spectrum);
            fitSettings.addAllExclusionRegions(ExclusionRegions.fromSettings(spectrum));
        }
        LinearFit.fit(targets, spectrum, settings, metaProfile, fitSettings);
    }
}
