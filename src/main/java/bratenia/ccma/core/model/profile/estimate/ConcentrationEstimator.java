package bratenia.ccma.core.model.profile.estimate;

import bratenia.ccma.core.compute.spectrum.render.CompoundSpectrumRenderer;
import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.measure.Unit;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.ClusterPeakRef;
import bratenia.ccma.core.model.settings.ProfileSettings;

import java.util.HashSet;
import java.util.Set;

/**
 * Estimates from a spectrum how much of a compound it can hold.
 */
public final class ConcentrationEstimator {

    private ConcentrationEstimator() {
    }

    /**
     * The largest concentration at which the compound's clusters stay under the spectrum: for each
     * cluster, the spectrum over the compound's own drawing at 1 mM at the cluster's tallest peak,
     * and the smallest of these over the clusters that lie in the spectrum (0 when none does). The
     * compound must have been given the spectrum; its concentration is put back afterwards.
     */
    public static Concentration estimate(ProfileSettings settings, Compound compound) {
        double[] spectrum = settings.getSpectrum();
        double[] drawing = new double[spectrum.length];
        Set<ClusterPeakRef> peaks = new HashSet<>();
        for (int c = 0; c < compound.getClusterCount(); c++) {
            int cluster = c;
            compound.forEachPeak(cluster, p -> peaks.add(new ClusterPeakRef(cluster, p)));
        }
        Concentration saved = compound.getConcentration();
        compound.setConcentration(Concentration.of(1.0));
        new CompoundSpectrumRenderer(compound, settings, peaks, true).render(false, new double[][]{drawing});
        compound.setConcentration(saved);

        double allowed = Double.POSITIVE_INFINITY;
        for (int c = 0; c < compound.getClusterCount(); c++) {
            int apex = -1;
            for (int p = 0; p < compound.getPeakCount(c); p++) {
                int point = (int) Math.round(settings.convert(Unit.PPM, Unit.PTS, compound.getPeakPosition(c, p)));
                if (point >= 0 && point < drawing.length && (apex < 0 || drawing[point] > drawing[apex])) {
                    apex = point;
                }
            }
            if (apex >= 0 && drawing[apex] > 0) {
                allowed = Math.min(allowed, Math.max(0.0, spectrum[apex]) / drawing[apex]);
            }
        }
        return Concentration.of(allowed == Double.POSITIVE_INFINITY ? 0.0 : allowed);
    }
}
