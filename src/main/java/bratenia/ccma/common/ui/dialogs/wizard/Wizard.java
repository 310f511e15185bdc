package bratenia.ccma.common.ui.dialogs.wizard;

import bratenia.ccma.common.ui.fields.status.StatusLevel;
import bratenia.ccma.common.ui.fields.status.StatusMessage;
import bratenia.utils.fx.FxThread;
import bratenia.utils.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A dialog that leads through its steps with Back, Next, Finish and Cancel, all of them sharing
 * one model. It may be built on any thread; its window is built and used on the FX thread.
 */
public class Wizard {

    private final ModelBase model;
    private final List<WizardStep> steps = new ArrayList<>();
    private final ExecutorService taskRunner = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "wizard-tasks");
        thread.setDaemon(true);
        return thread;
    });
    private Stage stage;
    private Label heading;
    private Label stepCount;
    private StackPane stepHost;
    private ProgressIndicator busyIndicator;
    private Label status;
    private Button back;
    private Button next;
    private Button finish;
    private Button cancel;
    private int current = -1;
    private volatile boolean finished;

    /**
     * @param model the model the steps share, returned by {@link #prompt()} on Finish
     * @param title the window title
     * @param modal whether the wizard blocks the other windows while it shows
     * @param owner the owner window, or null
     */
    public Wizard(ModelBase model, String title, boolean modal, Window owner) {
        this.model = model;
        FxThread.run(() -> buildWindow(title, modal, owner));
    }

    private void buildWindow(String title, boolean modal, Window owner) {
        stage = new Stage();
        stage.setTitle(title);
        stage.initModality(modal ? Modality.APPLICATION_MODAL : Modality.NONE);
        if (owner != null) {
            stage.initOwner(owner);
        }

        heading = new Label();
        heading.setStyle("-fx-font-weight: bold; -fx-font-size: 1.2em;");
        stepCount = new Label();
        VBox top = new VBox(4, heading, stepCount);
        top.setPadding(new Insets(12));

        stepHost = new StackPane();
        stepHost.setPadding(new Insets(12));

        busyIndicator = new ProgressIndicator();
        busyIndicator.setPrefSize(16, 16);
        status = new Label();
        status.setWrapText(true);
        HBox statusLine = new HBox(6, busyIndicator, status);
        statusLine.setAlignment(Pos.CENTER_LEFT);

        back = new Button("< Back");
        next = new Button("Next >");
        finish = new Button("Finish");
        cancel = new Button("Cancel");
        next.setDefaultButton(true);
        cancel.setCancelButton(true);
        back.setOnAction(e -> showStep(current - 1));
        next.setOnAction(e -> showStep(current + 1));
        finish.setOnAction(e -> {
            finished = true;
            Log.info(stage.getTitle() + " finished:\n" + model.describe());
            stage.close();
        });
        cancel.setOnAction(e -> {
            // Cancel stops a running scan first; the wizard stays open.
            if (isCurrentBusy()) {
                steps.get(current).getBusyTask().cancel();
            } else {
                stage.close();
            }
        });
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox buttons = new HBox(8, gap, back, next, finish, cancel);
        VBox bottom = new VBox(8, statusLine, buttons);
        bottom.setPadding(new Insets(12));

        BorderPane root = new BorderPane(stepHost, top, null, bottom, null);
        stage.setScene(new Scene(root, 640, 420));
        stage.setOnHidden(e -> leave());
    }

    /**
     * Shows the wizard and waits until it closes; from a worker thread it waits for the FX
     * thread to show it.
     *
     * @return the model when closed with Finish, null when cancelled
     */
    public ModelBase prompt() {
        FxThread.run(() -> {
            showStep(0);
            stage.showAndWait();
        });
        return finished ? model : null;
    }

    public ModelBase getModel() {
        return model;
    }

    /**
     * @return the runner of the steps' background tasks, one at a time on a worker thread
     */
    public Executor getTaskRunner() {
        return taskRunner;
    }

    /**
     * Adds a step after the others. Called on the FX thread.
     */
    protected void addStep(WizardStep step) {
        steps.add(step);
        updateControls();
    }

    private void showStep(int index) {
        current = index;
        stepHost.getChildren().setAll(steps.get(index));
        updateControls();
    }

    private boolean isCurrentBusy() {
        return current >= 0 && steps.get(current).isBusy();
    }

    /**
     * Brings heading, status line and buttons in line with the current step.
     */
    void updateControls() {
        if (current < 0 || stage == null) {
            return;
        }
        WizardStep step = steps.get(current);
        boolean busy = step.isBusy();
        boolean last = current == steps.size() - 1;
        heading.setText(step.getSummary());
        stepCount.setText("Step " + (current + 1) + " of " + steps.size());
        back.setDisable(busy || current == 0);
        next.setDisable(busy || last || !step.isValid());
        finish.setDisable(busy || !last || !step.isValid());
        busyIndicator.setVisible(busy);
        busyIndicator.setManaged(busy);
        StatusMessage message = step.getStatusMessage();
        if (busy) {
            status.setText(step.getBusyTask().getMessage());
            status.setStyle("");
        } else if (message != null) {
            status.setText(message.getText());
            status.setStyle(message.getLevel() == StatusLevel.ERR
                    ? "-fx-text-fill: #b00020;" : "-fx-text-fill: #1b7a2f;");
        } else {
            status.setText("");
        }
    }

    /**
     * Lets every step drop its listeners, stops a running scan and the task runner.
     */
    private void leave() {
        if (isCurrentBusy()) {
            steps.get(current).getBusyTask().cancel();
        }
        taskRunner.shutdown();
        for (WizardStep step : steps) {
            step.onLeave();
        }
    }
}
