package bratenia.ccma.app.dialog.batch;

import bratenia.ccma.common.model.events.ProcessingListener;
import bratenia.ccma.common.ui.dialogs.wizard.Wizard;
import bratenia.ccma.common.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.common.ui.util.LayoutSpacing;
import bratenia.ccma.core.model.compound.Compound;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

/**
 * The step of a batch wizard that chooses the compounds the action applies to, or every compound
 * of each file, and whether compounds already fitted or edited are left out.
 */
final class CompoundsStep extends WizardStep {

    private final VBox compoundList = new VBox(LayoutSpacing.em(0.25));
    private final CheckBox selectAll = new CheckBox("All compounds of each spectrum");
    private final ProcessingListener modelListener = m -> fillList();

    /**
     * @param offerSelectAll whether every compound of each file may be chosen instead
     * @param offerSkipFitted whether compounds already fitted or edited may be left out
     */
    CompoundsStep(Wizard wizard, boolean offerSelectAll, boolean offerSkipFitted) {
        super("compoundsStep", wizard, "Choose compounds");
        BatchModel model = getModel();
        ScrollPane scroll = new ScrollPane(compoundList);
        scroll.setPrefViewportHeight(LayoutSpacing.em(14));
        VBox panel = new VBox(LayoutSpacing.em(0.5), new Label("Apply to these compounds:"), scroll);
        if (offerSelectAll) {
            selectAll.selectedProperty().addListener((o, was, all) -> {
                model.selectAll = all;
                compoundList.setDisable(all);
                refreshStatus();
            });
            panel.getChildren().add(selectAll);
        }
        if (offerSkipFitted) {
            CheckBox skipFitted = new CheckBox("Leave out compounds already fitted or edited");
            skipFitted.selectedProperty().addListener((o, was, skip) -> model.skipFitted = skip);
            panel.getChildren().add(skipFitted);
        }
        getChildren().add(panel);
        model.addListener(modelListener, BatchModel.Property.REFERENCE);
        fillList();
    }

    private BatchModel getModel() {
        return (BatchModel) getWizard().getModel();
    }

    @Override
    protected void onLeave() {
        getModel().removeListener(modelListener);
    }

    /**
     * Shows a check box for each compound offered.
     */
    private void fillList() {
        compoundList.getChildren().clear();
        for (Compound compound : getModel().getOffered()) {
            CheckBox box = new CheckBox(compound.getName());
            box.setSelected(getModel().compounds.contains(compound));
            box.selectedProperty().addListener((o, was, chosen) -> {
                if (chosen) {
                    getModel().compounds.add(compound);
                } else {
                    getModel().compounds.remove(compound);
                }
                refreshStatus();
            });
            compoundList.getChildren().add(box);
        }
        refreshStatus();
    }

    private void refreshStatus() {
        setValid(getModel().selectAll || !getModel().compounds.isEmpty());
    }
}
