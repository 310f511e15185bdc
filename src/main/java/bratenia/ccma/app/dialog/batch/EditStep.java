/*
 * Shows the five edits the batch edit wizard offers (star, pin, colour, scale concentration,
 * clear) as one radio group, each with its own setting, and writes every choice straight into the
 * shared BatchModel fields that toOptions later copies. Each change to the choice, the factor text
 * or the clear boxes reruns refresh, which enables only the chosen edit's setting and decides
 * whether the step is valid.
 */
package bratenia.ccma.app.dialog.batch;

import bratenia.ccma.common.ui.dialogs.wizard.Wizard;
import bratenia.ccma.common.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.common.ui.fields.status.StatusLevel;
import bratenia.ccma.common.ui.util.LayoutSpacing;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The step of the batch edit wizard that chooses the edit: star, pin or colour the chosen
 * compounds, scale their concentrations, or clear parts of their records.
 */
final class EditStep extends WizardStep {

    /**
     * Indexed by Part ordinal, so the names must keep Part's declaration order, and a Part added
     * without a name here would throw when the boxes are built.
     */
    private static final String[] PART_NAMES = {"Star", "Pin", "Colour", "Fit"};

    private final ToggleGroup actions = new ToggleGroup();
    private final ColorPicker colorPicker;
    private final TextField scaleField = new TextField("1.0");
    private final HBox clearParts = new HBox(LayoutSpacing.em(0.75));

    EditStep(Wizard wizard) {
        super("editStep", wizard, "Choose the edit");
        BatchModel model = getModel();
        colorPicker = new ColorPicker(model.color);
        // The picker starts from the model's colour, which is red unless set before, and writes
        // each new colour back at once, even while another edit is chosen.
        colorPicker.valueProperty().addListener((o, was, color) -> model.color = color);
        scaleField.setId("scale");
        // Any edit of the text reruns the parse, but refresh parses it only while SCALE_CONC is
        // the chosen edit.
        scaleField.textProperty().addListener((o, was, text) -> refresh());
        for (MergeOptions.Part part : MergeOptions.Part.values()) {
            CheckBox box = new CheckBox(PART_NAMES[part.ordinal()]);
            box.selectedProperty().addListener((o, was, selected) -> {
                if (selected) {
                    model.clearParts.add(part);
                } else {
                    model.clearParts.remove(part);
                }
                refresh();
            });
            clearParts.getChildren().add(box);
        }
        getChildren().add(new VBox(LayoutSpacing.em(0.75),
                option(MergeOptions.Action.STAR, "Star"),
                option(MergeOptions.Action.PIN, "Pin"),
                new HBox(LayoutSpacing.em(0.75), option(MergeOptions.Action.COLOR, "Colour"), colorPicker),
                new HBox(LayoutSpacing.em(0.75), option(MergeOptions.Action.SCALE_CONC, "Scale concentration by"),
                        scaleField),
                new VBox(LayoutSpacing.em(0.5), option(MergeOptions.Action.CLEAR, "Clear"), clearParts)));
        actions.selectedToggleProperty().addListener((o, was, toggle) -> {
            // The action comes back from the user data that option stored on each button.
            model.action = (MergeOptions.Action) toggle.getUserData();
            refresh();
        });
        // This runs after the listener is attached, so choosing the first button (Star) fires it
        // and runs the first refresh that sets the enabled state and status.
        actions.selectToggle(actions.getToggles().get(0));
    }

    private BatchModel getModel() {
        return (BatchModel) getWizard().getModel();
    }

    /**
     * A choice of edit, its node id the action's name.
     */
    private RadioButton option(MergeOptions.Action action, String text) {
        RadioButton button = new RadioButton(text);
        button.setId(action.name());
        button.setUserData(action);
        button.setToggleGroup(actions);
        return button;
    }

    /**
     * Enables the settings of the chosen edit; a scaling needs a positive factor, a clear a part.
     */
    private void refresh() {
        BatchModel model = getModel();
        colorPicker.setDisable(model.action != MergeOptions.Action.COLOR);
        scaleField.setDisable(model.action != MergeOptions.Action.SCALE_CONC);
        clearParts.setDisable(model.action != MergeOptions.Action.CLEAR);
        String error = null;
        if (model.action == MergeOptions.Action.SCALE_CONC) {
            try {
                // Surrounding spaces are ignored; text that is not a number, such as "abc",
                // becomes NaN.
                model.scaleFactor = Double.parseDouble(scaleField.getText().trim());
            } catch (NumberFormatException e) {
                model.scaleFactor = Double.NaN;
            }
            // Written as a negated test so NaN fails too, since every comparison with NaN is
            // false: "2.5" passes, while "0", "-1" and "1e999" (infinity) fail.
            if (!(model.scaleFactor > 0 && model.scaleFactor < Double.POSITIVE_INFINITY)) {
                error = "The factor must be a positive number";
            }
        } else if (model.action == MergeOptions.Action.CLEAR && model.clearParts.isEmpty()) {
            error = "Choose what to clear";
        }
        setValid(error == null);
        // A valid step clears any earlier error message.
        if (error == null) {
            setStatusMessage(null);
        } else {
            showStatus(error, StatusLevel.ERR);
        }
    }
}
