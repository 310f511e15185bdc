package bratenia.ccma.app.batch.operations.edits;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.meta.CompoundRecord;
import bratenia.ccma.core.model.profile.MetaProfile;

import java.util.Map;
import java.util.Set;

/**
 * Sets or removes the star of compounds.
 */
public final class StarEdit {

    private StarEdit() {
    }

    /**
     * The targets' records with the star set to the value; the profile itself is not changed.
     */
    public static Map<Compound, CompoundRecord> apply(MetaProfile metaProfile, Set<Compound> targets, boolean star) {
        return RecordEdit.apply(metaProfile, targets, record -> record.setStar(star));
    }
}
