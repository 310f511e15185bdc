package bratenia.ccma.app.dialog.batch;

import bratenia.ccma.app.AppContext;

import java.util.List;
import java.util.TreeSet;

/**
 * The batch auto-fit wizard: the spectra, the compounds to fit and the reference spectrum whose
 * profile the fit starts from.
 */
public final class AutoFitWizard extends BatchWizard {

    /**
     * @param analytes the numbers of the library compounds offered
     */
    public AutoFitWizard(AppContext context, TreeSet<Integer> analytes) {
        super(context, "Batch auto-fit", new BatchModel(MergeOptions.Action.AUTO_FIT, libraryCompounds(analytes)),
                wizard -> List.of(new CompoundsStep(wizard, true, true),
                        new ReferenceStep(context, wizard, "Choose the reference",
                                "Align the compounds as in the profile of this reference spectrum:")));
    }
}
