package bratenia.ccma.app.dialog.batch;

import bratenia.ccma.app.AppContext;
import bratenia.ccma.common.ui.dialogs.wizard.Wizard;
import bratenia.ccma.common.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.common.ui.fields.status.StatusLevel;
import bratenia.ccma.common.ui.files.FileFilter;
import bratenia.ccma.common.ui.util.LayoutSpacing;
import bratenia.ccma.core.io.profile.ProfileFiles;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The step of a batch wizard that chooses one .cnx spectrum the action reads: the reference of an
 * auto-fit or snapping, the spectrum whose range a linear fit covers, or the template whose profile
 * is imported (with the import's options).
 */
final class ReferenceStep extends WizardStep {

    private final TextField pathField = new TextField();

    /**
     * @param prompt tells what the chosen spectrum is for
     */
    ReferenceStep(AppContext context, Wizard wizard, String summary, String prompt) {
        super("referenceStep", wizard, summary);
        BatchModel model = (BatchModel) wizard.getModel();
        FileFilter filter = new FileFilter(context.getFileSelectionOptions());
        filter.setTitle(summary);
        filter.getExtensionFilters().add(FileFilter.CNX);
        Button choose = new Button("Choose...");
        choose.setOnAction(e -> {
            Path path = filter.showOpenDialog(getScene().getWindow());
            if (path != null) {
                pathField.setText(path.toString());
            }
        });
        pathField.setId("reference");
        pathField.textProperty().addListener((o, was, text) -> read(text));
        HBox.setHgrow(pathField, Priority.ALWAYS);
        VBox panel = new VBox(LayoutSpacing.em(0.5), new Label(prompt),
                new HBox(LayoutSpacing.em(0.5), pathField, choose));
        if (model.action == MergeOptions.Action.IMPORT_PROFILE) {
            CheckBox wipe = new CheckBox("Remove every compound of each spectrum's profile first");
            wipe.selectedProperty().addListener((o, was, selected) -> model.wipe = selected);
            CheckBox ignorePresent = new CheckBox("Leave out compounds each spectrum's profile already has");
            ignorePresent.selectedProperty().addListener((o, was, selected) -> model.ignorePresent = selected);
            panel.getChildren().addAll(wipe, ignorePresent);
        }
        getChildren().add(panel);
    }

    /**
     * Reads the spectrum at the typed path; the step is valid once one is read.
     */
    private void read(String text) {
        BatchModel model = (BatchModel) getWizard().getModel();
        Path path;
        try {
            path = Path.of(text.trim());
        } catch (InvalidPathException e) {
            path = null;
        }
        model.setReference(path != null && Files.isRegularFile(path) ? ProfileFiles.read(path) : null);
        setValid(model.getReference() != null);
        if (model.getReference() != null) {
            showStatus("Spectrum read: " + path.getFileName(), StatusLevel.OK);
        } else {
            showStatus("Choose a .cnx spectrum", StatusLevel.ERR);
        }
    }
}
