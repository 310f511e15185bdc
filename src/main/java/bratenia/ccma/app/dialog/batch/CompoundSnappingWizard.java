package bratenia.ccma.app.dialog.batch;

import bratenia.ccma.app.AppContext;

import java.util.List;
import java.util.TreeSet;

/**
 * The batch compound snapping wizard: the spectra, the compounds to snap and the reference
 * spectrum whose profile the snapping starts from.
 */
public final class CompoundSnappingWizard extends BatchWizard {

    /**
     * @param analytes the numbers of the library compounds offered
     */
    public CompoundSnappingWizard(AppContext context, TreeSet<Integer> analytes) {
        super(context, "Batch compound snapping",
                new BatchModel(MergeOptions.Action.SNAP_COMPOUNDS, libraryCompounds(analytes)),
                wizard -> List.of(new CompoundsStep(wizard, true, true),
                        new ReferenceStep(context, wizard, "Choose the reference",
                                "Snap the compounds starting from the profile of this reference spectrum:")));
    }
}
