package bratenia.ccma.app.dialog.batch;

import bratenia.ccma.app.AppContext;
import bratenia.ccma.common.ui.dialogs.wizard.Wizard;
import bratenia.ccma.common.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.factory.ModelFactory;
import bratenia.ccma.core.model.library.LibraryIndex;
import bratenia.utils.fx.FxThread;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * What the batch wizards share: a modal wizard over a {@link BatchModel}, starting with the step
 * that chooses the spectra, that answers the {@link MergeOptions} of the run.
 */
abstract class BatchWizard {

    /**
     * The wizard window; its steps are added through it.
     */
    private static final class StepWizard extends Wizard {
        StepWizard(BatchModel model, String title, AppContext context) {
            super(model, title, true, context.getOwner());
        }

        @Override
        protected void addStep(WizardStep step) {
            super.addStep(step);
        }
    }

    private final StepWizard wizard;

    /**
     * @param steps makes the steps that follow the choice of spectra, on the FX thread
     */
    BatchWizard(AppContext context, String title, BatchModel model, Function<Wizard, List<WizardStep>> steps) {
        wizard = new StepWizard(model, title, context);
        FxThread.run(() -> {
            wizard.addStep(new FilesStep(context, wizard));
            steps.apply(wizard).forEach(wizard::addStep);
        });
    }

    /**
     * New compounds of the library entries whose numbers are given, which a wizard offers.
     */
    static Set<Compound> libraryCompounds(Collection<Integer> analytes) {
        return LibraryIndex.entries().stream().filter(entry -> analytes.contains(entry.key))
                .map(entry -> ModelFactory.getInstance().createPattern(entry.compound.getKey()))
                .collect(Collectors.toSet());
    }

    /**
     * Shows the wizard and waits until it closes.
     *
     * @return the options of the run on Finish, null on Cancel
     */
    public MergeOptions prompt() {
        BatchModel model = (BatchModel) wizard.prompt();
        return model == null ? null : model.toOptions();
    }
}
