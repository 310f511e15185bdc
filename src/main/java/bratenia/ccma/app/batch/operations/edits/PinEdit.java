package bratenia.ccma.app.batch.operations.edits;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.meta.CompoundRecord;
import bratenia.ccma.core.model.profile.MetaProfile;

import java.util.Map;
import java.util.Set;

/**
 * Sets or removes the pin of compounds.
 */
public final class PinEdit {

    private PinEdit() {
    }

    /**
     * The targets' records with the pin set to the value; the profile itself is not changed.
     */
    public static Map<Compound, CompoundRecord> apply(MetaProfile metaProfile, Set<Compound> targets, boolean pin) {
        return RecordEdit.apply(metaProfile, targets, record -> record.setPin(pin));
    }
}
