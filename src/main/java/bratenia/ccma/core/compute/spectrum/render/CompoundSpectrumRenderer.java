package bratenia.ccma.core.compute.spectrum.render;

import bratenia.ccma.core.calc.curves.shapes.PeakShape;
import bratenia.ccma.core.calc.curves.shapes.PeakShapeRenderer;
import bratenia.ccma.core.measure.Unit;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.ClusterPeakRef;
import bratenia.ccma.core.model.settings.ProfileSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Draws chosen peaks of a compound, at its current concentration and shifts, into point arrays of
 * a spectrum. Each peak is a Lorentzian of area getPeakHeight (times the spectrum's normalization
 * when normalized), of full width widthScale * getPeakWidth points, at the peak's position in
 * points. The compound must have been given the spectrum with setSpectrum.
 */
public class CompoundSpectrumRenderer {
    private final Compound compound;
    private final ProfileSettings settings;
    private final Set<ClusterPeakRef> peaks;
    private final boolean normalized;

    public CompoundSpectrumRenderer(Compound compound, ProfileSettings settings, Set<ClusterPeakRef> peaks, boolean normalized) {
        this.compound = compound;
        this.settings = settings;
        this.peaks = peaks;
        this.normalized = normalized;
    }

    /**
     * Adds the peaks to every array of targets, after zeroing them when clear is set.
     */
    public void render(boolean clear, double[][] targets) {
        double scale = normalized ? settings.getNormalization().getValue() : 1.0;
        List<PeakShape> shapes = new ArrayList<>();
        for (ClusterPeakRef peak : peaks) {
            int cluster = peak.getClusterIndex();
            int index = peak.getPeakIndex();
            shapes.add(PeakShape.create(scale * compound.getPeakHeight(cluster, index),
                    settings.convert(Unit.PPM, Unit.PTS, compound.getPeakPosition(cluster, index)),
                    settings.getWidthScale() * compound.getPeakWidth(cluster, index)));
        }
        new PeakShapeRenderer(shapes.toArray(new PeakShape[0])).render(clear, targets);
    }
}
