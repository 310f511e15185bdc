package bratenia.ccma.core.ui.dialogs;

import bratenia.utils.fx.FxThread;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/**
 * Message dialogs. They may be shown from any thread: the dialog is built and shown on the FX
 * thread.
 */
public final class Dialogs
{
    public static final Alert.AlertType INFORMATION = Alert.AlertType.INFORMATION;
    public static final Alert.AlertType WARNING = Alert.AlertType.WARNING;

    private Dialogs()
    {
    }

    /**
     * Shows a message with an OK button.
     *
     * @param owner The window the dialog belongs to, or null.
     * @param wait Whether to return only once the dialog is closed.
     */
    public static void showMessage(Window owner, String message, String title, Alert.AlertType type, boolean wait)
    {
        Runnable show = () ->
        {
            Alert alert = new Alert(type, message, ButtonType.OK);
            alert.initOwner(owner);
            alert.setTitle(title);
            alert.setHeaderText(null);
            if (wait)
            {
                alert.showAndWait();
            }
            else
            {
                alert.show();
            }
        };
        if (wait)
        {
            FxThread.runAndWait(show);
        }
        else
        {
            FxThread.runLater(show);
        }
    }

    public static void showWarning(Window owner, String message, String title, boolean wait)
    {
        showMessage(owner, message, title, WARNING, wait);
    }
}
