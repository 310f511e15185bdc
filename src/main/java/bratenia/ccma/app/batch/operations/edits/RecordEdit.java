package bratenia.ccma.app.batch.operations.edits;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.meta.CompoundRecord;
import bratenia.ccma.core.model.profile.MetaProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The edit that the star, pin and colour edits share.
 */
final class RecordEdit {

    private RecordEdit() {
    }

    /**
     * For each target, a copy of its record in the profile (an empty record when it has none) with
     * the change made; the profile itself is not changed.
     */
    static Map<Compound, CompoundRecord> apply(MetaProfile metaProfile, Set<Compound> targets, Consumer<CompoundRecord> change) {
        Map<Compound, CompoundRecord> records = new HashMap<>();
        for (Compound target : targets) {
            CompoundRecord record = metaProfile.getRecord(target.getKey());
            record = record == null ? new CompoundRecord() : new CompoundRecord(record);
            change.accept(record);
            records.put(target, record);
        }
        return records;
    }
}
