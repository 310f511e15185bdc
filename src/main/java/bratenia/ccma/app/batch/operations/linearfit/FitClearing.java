package bratenia.ccma.app.batch.operations.linearfit;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.meta.CompoundRecord;
import bratenia.ccma.core.model.profile.MetaProfile;

import java.util.Set;

/**
 * Clears the fits of compounds.
 */
public final class FitClearing {

    private FitClearing() {
    }

    /**
     * Resets the concentration, cluster shifts, cluster locks and edited mark of the targets the
     * profile holds, keeping their star, pin and colour.
     */
    public static void clearFits(MetaProfile metaProfile, Set<Compound> targets) {
        for (Compound target : targets) {
            CompoundRecord record = metaProfile.getRecord(target.getKey());
            if (record != null) {
                CompoundRecord cleared = new CompoundRecord();
                cleared.setStar(record.isStar());
                cleared.setPin(record.isPin());
                cleared.setColor(record.getColor());
                metaProfile.setRecord(target, cleared);
            }
        }
    }
}
