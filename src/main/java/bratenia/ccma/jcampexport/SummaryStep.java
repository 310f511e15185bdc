package bratenia.ccma.jcampexport;

import bratenia.ccma.app.Strings;
import bratenia.ccma.common.model.events.ProcessingListener;
import bratenia.ccma.common.ui.controls.SummaryText;
import bratenia.ccma.common.ui.dialogs.wizard.Wizard;
import bratenia.ccma.common.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.common.ui.util.HtmlText;

import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;

/**
 * Defines the Summary step panel for creating a batch job.
 *
 */
final class SummaryStep extends WizardStep {

    private final TextFlow summaryText = new SummaryText();
    private ProcessingListener modelListener;

    /**
     * Concrete constructor.
     *
     * @param wizard the containing Wizard
     */
    public SummaryStep(Wizard wizard) {
        // The step is valid from the start, because the summary needs no input.
        super("summaryStep", wizard, Strings.batchExportWiz2Summary$);
        initLayout();
        // The listener is registered before the first update, so a model change that arrives after
        // construction still refreshes the text.
        registerListener();
        updateSummary();
        setValid(true);
    }

    @Override
    protected void onLeave() {
        // The listener is removed on leave; it is only added in the constructor.
        unregisterListener();
    }

    private void initLayout() {
        // A USE_PREF_SIZE maximum keeps the text at its preferred size instead of stretching.
        summaryText.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        summaryText.setStyle("-fx-line-spacing: 1.5em;");
        getChildren().add(summaryText);
    }

    private void registerListener() {
        // Passing no properties here, unlike ChooseFilesStep, so any model change redraws the
        // summary.
        modelListener = (mo) -> updateSummary();
        getWizard().getModel().addListener(modelListener, new Object[0]);
    }

    private void unregisterListener() {
        getWizard().getModel().removeListener(modelListener);
    }

    /**
     * Updates the summary text from the model.
     */
    private void updateSummary() {

        JcampExportModel model = ((JcampExportModel) getWizard().getModel());

        // Count files to write
        int fileCount = model.getCnxFiles().size();

        // The plural form is used only for more than one file, so a count of 0 uses the singular
        // text.
        String msg = Strings.printf(
                Strings.pluralize(Strings.batchExportWiz2FilesDescTxt$,
                        (fileCount > 1)),
                fileCount);
        msg = msg + "\n";

        msg += Strings.batchExportWiz2FilesWarning$;
        // setAll replaces the old nodes, so repeated updates do not pile up text.
        summaryText.getChildren().setAll(HtmlText.toNodes(msg));

    }
}
