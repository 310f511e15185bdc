package bratenia.ccma.common.ui.dialogs.wizard;

import bratenia.ccma.common.ui.fields.status.StatusLevel;
import bratenia.ccma.common.ui.fields.status.StatusMessage;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.StackPane;

/**
 * One page of a {@link Wizard}. A step tells the wizard whether it is valid (Next and Finish
 * are enabled only then), shows a status line, and is busy while a {@link FileScanStep} of it
 * runs. All its members are used on the FX thread.
 */
public abstract class WizardStep extends StackPane {

    private final Wizard wizard;
    private final String summary;
    private final List<ModelObserver> observers = new ArrayList<>();
    private boolean valid;
    private FileScanStep busyTask;
    private StatusMessage statusMessage;

    /**
     * @param id the step's id, its node id ({@link #getId()})
     * @param wizard the wizard holding the step
     * @param summary the heading the wizard shows above the step
     */
    protected WizardStep(String id, Wizard wizard, String summary) {
        setId(id);
        this.wizard = wizard;
        this.summary = summary;
    }

    public Wizard getWizard() {
        return wizard;
    }

    String getSummary() {
        return summary;
    }

    boolean isValid() {
        return valid;
    }

    protected void setValid(boolean valid) {
        this.valid = valid;
        wizard.updateControls();
    }

    /**
     * @return whether a file scan of this step is running
     */
    protected boolean isBusy() {
        return busyTask != null;
    }

    FileScanStep getBusyTask() {
        return busyTask;
    }

    /**
     * Marks the step busy with the scan, or idle with null, and tells the observers.
     */
    void setBusyTask(FileScanStep task) {
        busyTask = task;
        for (ModelObserver observer : new ArrayList<>(observers)) {
            observer.update();
        }
        wizard.updateControls();
    }

    StatusMessage getStatusMessage() {
        return statusMessage;
    }

    /**
     * @param message the status line to show; null clears it
     */
    protected void setStatusMessage(StatusMessage message) {
        statusMessage = message;
        wizard.updateControls();
    }

    protected void showStatus(String text, StatusLevel level) {
        setStatusMessage(new StatusMessage(text, level));
    }

    protected void addObserver(ModelObserver observer) {
        observers.add(observer);
    }

    protected void removeObserver(ModelObserver observer) {
        observers.remove(observer);
    }

    /**
     * Called once when the wizard closes, by Finish or Cancel; steps drop their listeners here.
     */
    protected void onLeave() {
    }
}
