package bratenia.ccma.app.batch.operations.edits;

import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.profile.MetaProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Multiplies the concentrations of compounds by a factor.
 */
public final class ConcentrationScaling {

    private ConcentrationScaling() {
    }

    /**
     * The scaled concentrations of the targets the profile holds, each keeping whether it was
     * fitted; the profile itself is not changed.
     */
    public static Map<Compound, Concentration> apply(MetaProfile metaProfile, Set<Compound> targets, double factor) {
        Map<Compound, Concentration> scaled = new HashMap<>();
        for (Compound target : targets) {
            if (metaProfile.containsCompound(target.getKey())) {
                Concentration concentration = metaProfile.getConcentration(target.getKey());
                scaled.put(target, Concentration.of(concentration.getValue() * factor, concentration.isFitted()));
            }
        }
        return scaled;
    }
}
