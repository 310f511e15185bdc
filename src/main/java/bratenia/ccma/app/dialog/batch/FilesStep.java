/*
 * Lets the user pick .cnx files and folders, stores the pick in the model and starts a scan on the
 * wizard's task runner that finds the .cnx spectra under them. The scan's result reaches the model
 * through setCnxFiles. Model change events and busy updates both rerun refreshStatus, which locks
 * the chooser and sets validity and the message. onLeave detaches the handler, the model listener
 * and the busy observer.
 */
package bratenia.ccma.app.dialog.batch;

import bratenia.ccma.app.AppContext;
import bratenia.ccma.app.Strings;
import bratenia.ccma.common.model.events.ProcessingListener;
import bratenia.ccma.common.ui.dialogs.wizard.FileScanStep;
import bratenia.ccma.common.ui.dialogs.wizard.ModelListener;
import bratenia.ccma.common.ui.dialogs.wizard.ModelObserver;
import bratenia.ccma.common.ui.dialogs.wizard.Wizard;
import bratenia.ccma.common.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.common.ui.fields.FileChooserField;
import bratenia.ccma.common.ui.fields.status.StatusLevel;
import bratenia.ccma.common.ui.files.FileFilter;
import bratenia.ccma.core.files.types.FileType;
import bratenia.utils.filters.StockSpectrumSupplier;

import java.nio.file.Path;
import java.util.TreeSet;

/**
 * The step of a batch wizard that chooses the .cnx files to process: the files chosen and every
 * .cnx under the folders chosen, found by a scan.
 */
final class FilesStep extends WizardStep {

    private final FileChooserField fileChooser;
    /**
     * Registered below for CHOSEN_FILES and CNX_FILES, so a new pick and a finished scan both
     * update the status.
     */
    private final ProcessingListener modelListener = m -> refreshStatus();
    /**
     * Reruns refreshStatus on step updates, so the chooser reflects whether a scan is still
     * running, since refreshStatus reads isBusy.
     */
    private final ModelObserver busyObserver = new ModelListener() {
        @Override
        public void update() {
            refreshStatus();
        }
    };

    FilesStep(AppContext context, Wizard wizard) {
        super("filesStep", wizard, Strings.batchExportWiz1Summary$);
        FileFilter filter = new FileFilter(context.getFileSelectionOptions());
        filter.setTitle("Choose spectra");
        filter.getExtensionFilters().add(FileFilter.CNX);
        filter.setSelectedFilter(FileFilter.CNX);
        fileChooser = new FileChooserField("Process the .cnx spectra in these files and folders:",
                filter, FileChooserField.Mode.MULTI_OPEN);
        fileChooser.setId("files");
        getChildren().add(fileChooser);

        BatchModel model = getModel();
        fileChooser.setOnFilesChosen(e -> {
            // The chosen paths are copied into an array, which both the model and the scan use.
            Path[] chosen = fileChooser.getPaths().toArray(new Path[0]);
            model.setChosenFiles(chosen);
            // The scan runs as a task and reports through FileScanTask.onScanComplete.
            getWizard().getTaskRunner().execute(new FileScanTask(chosen));
        });
        model.addListener(modelListener, BatchModel.Property.CHOSEN_FILES, BatchModel.Property.CNX_FILES);
        addObserver(busyObserver);
        refreshStatus();
    }

    private BatchModel getModel() {
        return (BatchModel) getWizard().getModel();
    }

    @Override
    protected void onLeave() {
        // Unhooks the chooser handler, the model listener and the busy observer, so a step that
        // has been left no longer reacts.
        fileChooser.setOnFilesChosen(null);
        getModel().removeListener(modelListener);
        removeObserver(busyObserver);
    }

    /**
     * Locks the chooser during a scan and tells how many spectra were found; Next needs one.
     */
    private void refreshStatus() {
        BatchModel model = getModel();
        int found = model.getCnxFiles().size();
        fileChooser.setDisable(isBusy());
        // Next needs at least one spectrum found; for example, two folders holding no .cnx file
        // leave the step invalid and show the error below.
        setValid(found > 0);
        // No message while a scan runs or before anything is chosen.
        if (isBusy() || model.getChosenFiles().length == 0) {
            setStatusMessage(null);
        } else if (found > 0) {
            // The message is plural only when more than one spectrum is found: 1 gives the
            // singular form.
            showStatus(Strings.printf(Strings.pluralize(Strings.batchExportWiz1SomeCNXChosenMsg$, found > 1), found),
                    StatusLevel.OK);
        } else {
            showStatus("The chosen files and folders hold no .cnx spectra", StatusLevel.ERR);
        }
    }

    /**
     * Finds the .cnx files in the chosen files and folders.
     */
    private final class FileScanTask extends FileScanStep {

        FileScanTask(Path[] chosenFiles) {
            super(FilesStep.this, chosenFiles, new StockSpectrumSupplier(FileType.CNX.getExtension()));
        }

        @Override
        protected String getMessage() {
            return Strings.batchExportWiz1ScanningDelayMsg$;
        }

        @Override
        protected void onScanComplete() {
            // A cancelled scan leaves nothing chosen, so a scan cut short is never processed.
            if (wasCancelled()) {
                getModel().setChosenFiles(new Path[0]);
                fileChooser.getPaths().clear();
            }
            // A cancelled scan stores an empty set, so the step stays invalid until a new scan
            // completes.
            getModel().setCnxFiles(wasCancelled() ? new TreeSet<>() : getFoundFiles());
        }
    }
}
