package bratenia.ccma.processing;

import bratenia.ccma.common.model.events.ProcessingListener;
import bratenia.ccma.common.ui.dialogs.wizard.Wizard;
import bratenia.ccma.common.ui.dialogs.wizard.WizardStep;

/**
 * The abstract base class for a single step in a Processor Wizard.
 */
abstract class BaseProcessingStep extends WizardStep {

    private ProcessingListener processingListener;

    /**
     * Concrete constructor.
     *
     * @param name the name of the step
     * @param processingWizard the containing Wizard
     * @param summary the summary
     */
    protected BaseProcessingStep(String name, Wizard processingWizard, String summary) {
        super(name, processingWizard, summary);
        // Registered from the constructor, so every subclass listens from the moment it is built.
        registerListener();
    }

    @Override
    protected void onLeave() {
        // Subclasses that override onLeave must call this, or the listener stays on the model.
        unregisterListener();
    }

    private void registerListener() {
        ProcessingModel model = (ProcessingModel) getWizard().getModel();
        processingListener = changedModel -> refresh();
        // Only changes to PROCESSING_STEPS trigger refresh here; subclasses add any other
        // properties themselves.
        model.addListener(processingListener, ProcessingModel.Property.PROCESSING_STEPS);
    }

    private void unregisterListener() {
        ((ProcessingModel) getWizard().getModel()).removeListener(processingListener);
    }

    /**
     * Call this in Subclasses to update UI when model changes.
     */
    protected void refresh() {
        // Validity comes from the wizard's readiness for this step's id.
        setValid(((ProcessingWizard) getWizard()).isStepReady(getId()));
    }
}
