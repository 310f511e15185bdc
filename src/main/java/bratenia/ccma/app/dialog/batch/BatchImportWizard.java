package bratenia.ccma.app.dialog.batch;

import bratenia.ccma.app.AppContext;

import java.util.List;
import java.util.Set;

/**
 * The batch profile import wizard: the spectra, the template spectrum whose profile is imported
 * with the import's options, and the template's compounds to import.
 */
public final class BatchImportWizard extends BatchWizard {

    public BatchImportWizard(AppContext context) {
        super(context, "Batch profile import", new BatchModel(MergeOptions.Action.IMPORT_PROFILE, Set.of()),
                wizard -> List.of(new ReferenceStep(context, wizard, "Choose the template",
                                "Import the profile of this template spectrum:"),
                        new CompoundsStep(wizard, false, false)));
    }
}
