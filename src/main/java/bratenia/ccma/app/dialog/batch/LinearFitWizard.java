package bratenia.ccma.app.dialog.batch;

import bratenia.ccma.app.AppContext;

import java.util.List;
import java.util.TreeSet;

/**
 * The batch linear fit wizard: the spectra, the compounds to fit and the spectrum whose range and
 * non-swept regions the fit settings are made for (the rest comes from the program's settings).
 */
public final class LinearFitWizard extends BatchWizard {

    /**
     * @param analytes the numbers of the library compounds offered
     */
    public LinearFitWizard(AppContext context, TreeSet<Integer> analytes) {
        super(context, "Batch linear fit", new BatchModel(MergeOptions.Action.LINEAR_FIT, libraryCompounds(analytes)),
                wizard -> List.of(new CompoundsStep(wizard, true, true),
                        new ReferenceStep(context, wizard, "Choose the fit range",
                                "Fit over the range of this spectrum, leaving out the program's excluded regions:")));
    }
}
