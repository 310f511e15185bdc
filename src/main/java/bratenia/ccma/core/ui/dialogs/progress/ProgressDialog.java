package bratenia.ccma.core.ui.dialogs.progress;

import bratenia.ccma.common.ui.util.LayoutSpacing;
import bratenia.utils.fx.FxThread;
import bratenia.utils.progress.ProgressMonitor;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * A small window telling that work is going on, with an optional progress bar and Stop button.
 * Its methods may be called from any thread; {@link #NONE} shows nothing.
 */
public class ProgressDialog
{
    /** The buttons a progress dialog can offer. */
    public enum ButtonType
    {
        /** Sets the dialog's cancel token. */
        STOP
    }

    /** Whether the user asked to stop the work a dialog shows. */
    public static final class CancelToken
    {
        private volatile boolean cancelled;

        public boolean isCancelled()
        {
            return cancelled;
        }
    }

    /** A dialog that is never shown: closing it does nothing and it is never cancelled. */
    public static final ProgressDialog NONE = new ProgressDialog();

    private final CancelToken cancelToken = new CancelToken();
    private Stage stage;
    private Label label;
    private ProgressBar bar;

    private ProgressDialog()
    {
    }

    /** Shows a dialog with the message and a busy bar, and no button. */
    public static ProgressDialog show(String message, Window owner)
    {
        return show(message, owner, null, false);
    }

    /**
     * Shows a dialog with the message, over the owner window (which it blocks while it shows).
     *
     * @param button The button to offer, or null for none.
     * @param showProgress Whether the bar shows the share done (see {@link #getProgress()}) rather
     *                     than only that work is going on.
     */
    public static ProgressDialog show(String message, Window owner, ButtonType button, boolean showProgress)
    {
        ProgressDialog dialog = new ProgressDialog();
        FxThread.runAndWait(() -> dialog.build(message, owner, button, showProgress));
        return dialog;
    }

    private void build(String message, Window owner, ButtonType button, boolean showProgress)
    {
        label = new Label(message);
        bar = new ProgressBar(showProgress ? 0 : ProgressBar.INDETERMINATE_PROGRESS);
        bar.setPrefWidth(LayoutSpacing.em(24));
        VBox layout = new VBox(LayoutSpacing.em(0.75), label, bar);
        if (button == ButtonType.STOP)
        {
            Button stop = new Button("Stop");
            stop.setOnAction(event ->
            {
                cancelToken.cancelled = true;
                stop.setDisable(true);
                label.setText("Stopping ...");
            });
            layout.getChildren().add(stop);
        }
        layout.setAlignment(Pos.CENTER);
        layout.setPadding(new Insets(LayoutSpacing.em(1.25)));

        stage = new Stage(StageStyle.UTILITY);
        stage.initOwner(owner);
        stage.initModality(owner == null ? Modality.NONE : Modality.WINDOW_MODAL);
        stage.setResizable(false);
        // The work decides when the dialog goes away, so the window's close button does nothing.
        stage.setOnCloseRequest(event -> event.consume());
        stage.setScene(new Scene(layout));
        stage.show();
    }

    public void close()
    {
        if (stage != null)
        {
            FxThread.runAndWait(stage::close);
        }
    }

    public void setMessage(String message)
    {
        if (label != null)
        {
            FxThread.runLater(() -> label.setText(message));
        }
    }

    /** The monitor that moves the progress bar. */
    public ProgressMonitor getProgress()
    {
        return progress ->
        {
            if (bar != null)
            {
                FxThread.runLater(() -> bar.setProgress(progress));
            }
        };
    }

    /** The token that the Stop button sets. */
    public CancelToken getCancelToken()
    {
        return cancelToken;
    }
}
