package bratenia.ccma.app.dialog.batch;

import bratenia.ccma.app.AppContext;

import java.util.List;
import java.util.TreeSet;

/**
 * The batch edit wizard: the spectra, the compounds to edit and the edit.
 */
public final class BatchEditWizard extends BatchWizard {

    /**
     * @param analytes the numbers of the library compounds offered
     */
    public BatchEditWizard(AppContext context, TreeSet<Integer> analytes) {
        super(context, "Batch edit", new BatchModel(MergeOptions.Action.STAR, libraryCompounds(analytes)),
                wizard -> List.of(new CompoundsStep(wizard, true, false), new EditStep(wizard)));
    }

    public MergeOptions promptOptions() {
        return prompt();
    }
}
