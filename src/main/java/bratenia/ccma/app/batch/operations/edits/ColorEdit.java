package bratenia.ccma.app.batch.operations.edits;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.meta.CompoundRecord;
import bratenia.ccma.core.model.profile.MetaProfile;

import java.util.Map;
import java.util.Set;

import javafx.scene.paint.Color;

/**
 * Sets or removes the colour of compounds.
 */
public final class ColorEdit {

    private ColorEdit() {
    }

    /**
     * The targets' records with the colour stored as a web colour ("#rrggbb"), or removed when the
     * colour is null; the profile itself is not changed.
     */
    public static Map<Compound, CompoundRecord> apply(MetaProfile metaProfile, Set<Compound> targets, Color color) {
        String web = color == null ? null : String.format("#%02x%02x%02x",
                Math.round(color.getRed() * 255), Math.round(color.getGreen() * 255), Math.round(color.getBlue() * 255));
        return RecordEdit.apply(metaProfile, targets, record -> record.setColor(web));
    }
}
