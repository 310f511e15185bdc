package bratenia.ccma.jcampexport;

import bratenia.ccma.app.AppContext;
import bratenia.ccma.app.Strings;
import bratenia.ccma.common.model.events.ProcessingListener;
import bratenia.ccma.common.ui.dialogs.wizard.FileScanStep;
import bratenia.ccma.common.ui.dialogs.wizard.ModelListener;
import bratenia.ccma.common.ui.dialogs.wizard.ModelObserver;
import bratenia.ccma.common.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.common.ui.fields.FileChooserField;
import bratenia.ccma.common.ui.fields.status.StatusLevel;
import bratenia.ccma.common.ui.files.FileFilter;
import bratenia.ccma.common.ui.files.FileSelectionOptions;
import bratenia.ccma.core.files.types.FileType;
import bratenia.ccma.common.ui.util.LayoutSpacing;
import bratenia.utils.filters.StockSpectrumSupplier;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The step for choosing cnx files to export to Jcamp
 * format.
 *
 */
final class ChooseFilesStep extends WizardStep {

    private final FileSelectionOptions fileSelectionOptions;
    private final FileChooserField fileChooser;

    // First run flag; default to true.
    // It will be flipped to false once the user has chosen files.
    private boolean firstRun = true;
    private ProcessingListener modelListener;
    private ModelObserver modelObserver;

    /**
     * Concrete constructor.
     *
     * @param appContext the application context
     * @param wiz the wizard for this step.
     */
    ChooseFilesStep(AppContext appContext, JcampExportWizard wiz) {
        super("chooseFilesStep", wiz, Strings.batchExportWiz1Summary$);
        // Fails fast on a null context before the context's file options are read.
        Preconditions.checkNotNull(appContext);
        fileSelectionOptions = appContext.getFileSelectionOptions();

        // Build the file filter and the file chooser
        FileFilter filter = new FileFilter(fileSelectionOptions);
        filter.setTitle("Batch Export in JCAMP format");
        filter.getExtensionFilters().add(FileFilter.DEFAULT_FILTER);
        fileChooser = new FileChooserField(
                "Export Spectra in JCAMP-DX format from these files and folders:",
                filter, FileChooserField.Mode.MULTI_OPEN);
        // Layout comes first, then bindings, so refreshStatus already sees the chooser in the
        // scene and the model listeners in place.
        buildLayout();
        bindModel();
        refreshStatus();
    }

    @Override
    protected void onLeave() {
        unbindModel();
    }

    private void buildLayout() {
        VBox panel = new VBox(LayoutSpacing.scaled(2.25), fileChooser);
        panel.setAlignment(Pos.CENTER);
        // A USE_PREF_SIZE maximum keeps the panel at its preferred size.
        panel.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        getChildren().addAll(panel);
    }

    /**
     * Attaches listeners and bindings between model and UI components.
     */
    private void bindModel() {
        JcampExportModel model = (JcampExportModel) getWizard().getModel();

        // Update the model and scan the files when the user chooses files
        fileChooser.setOnFilesChosen(e -> {
            // A snapshot of the chooser's paths; the same array goes to the model and to the scan.
            Path[] selectedPaths = fileChooser.getPaths().toArray(new Path[0]);
            model.setChosenFiles(selectedPaths);
            // From now on refreshStatus shows OK or error messages instead of clearing them.
            firstRun = false;
            // The scan runs on the wizard's task runner; its result reaches the model only through
            // onScanComplete.
            getWizard().getTaskRunner().execute(new FileScanTask(selectedPaths));
        });

        modelListener = (m) -> refreshStatus();
        // Only changes to the chosen or found files refresh this step.
        model.addListener(modelListener,
                JcampExportModel.ExportProperty.CHOSEN_FILES,
                JcampExportModel.ExportProperty.CNX_FILES);
        // The observer refreshes the step when the step's own observable state changes, such as
        // the busy flag.
        modelObserver = new ModelListener() {
            @Override
            public void update() {
                refreshStatus();
            }
        };
        addObserver(modelObserver);
    }

    /**
     * Removes listeners and bindings between model and UI components.
     */
    private void unbindModel() {

        // Clearing the handler stops further choices from starting scans after the step is left.
        fileChooser.setOnFilesChosen(null);
        getWizard().getModel().removeListener(modelListener);

        removeObserver(modelObserver);
    }

    /**
     * Updates the file chooser and the status message from the model.
     */
    private void refreshStatus() {
        JcampExportModel model = (JcampExportModel) getWizard().getModel();

        // Check to see if there are any spectra to export on this wizard step
        boolean foundSpectra = model.getCnxFiles().size() > 0;

        // If the paths in the file chooser differ from the ones in the model,
        // replace them with the model's paths
        List chosenPaths = Arrays.asList(model.getChosenFiles());
        if (fileChooser.getPaths().size() != chosenPaths.size() ||
                !fileChooser.getPaths().containsAll(chosenPaths)) {
            fileChooser.getPaths().clear();
            fileChooser.getPaths().addAll(chosenPaths);
        }
        // The chooser is locked while a scan is running, so a second scan cannot start against
        // stale input.
        fileChooser.setDisable(isBusy());
        // Next is enabled only when at least one cnx file was found.
        setValid(foundSpectra);
        // Before the first choice, and during a scan, no status message is shown.
        if (!isBusy() && !firstRun) {
            if (foundSpectra) {
                int numSpectra = model.getCnxFiles().size();
                String msg;
                // Exactly one spectrum uses the singular text with no count; otherwise the count
                // is filled into the plural text.
                if (numSpectra == 1) {
                    msg = Strings.singular(Strings.batchExportWiz1SomeCNXChosenMsg$);
                } else {
                    msg = Strings.printf(Strings.plural(Strings.batchExportWiz1SomeCNXChosenMsg$), numSpectra);
                }
                showStatus(msg, StatusLevel.OK);
            } else {
                String errMsg = "Select a cnx file to export";
                if (!chosenPaths.isEmpty()) {
                    errMsg = "The selected source does not contain valid cnx files";
                }
                showStatus(errMsg, StatusLevel.ERR);
            }
        } else {
            // Clears any earlier OK or error message.
            setStatusMessage(null);
        }
    }

    /**
     * Extends an abstract FileScanStep to find cnx files in the chosen files.
     */
    private class FileScanTask extends FileScanStep {

        protected FileScanTask(Path[] chosenFiles) {
            // The supplier is keyed on the CNX extension, so only files with that extension are
            // collected.
            super(ChooseFilesStep.this, chosenFiles,
                    new StockSpectrumSupplier(FileType.CNX.getExtension()));
        }

        @Override
        protected String getMessage() {
            return Strings.batchExportWiz1ScanningDelayMsg$;
        }

        @Override
        protected void onScanComplete() {
            JcampExportModel model = (JcampExportModel) getStep().getWizard().getModel();
            // A completed scan stores what it found, even if that is nothing.
            if (!wasCancelled()) {
                model.setCnxFiles(getFoundFiles());
            } else {
                // After a cancel both the chosen and found files are reset to empty, so the
                // chooser empties and Next stays disabled.
                model.setChosenFiles(null);
                model.setCnxFiles(null);
            }
        }
    }
}
