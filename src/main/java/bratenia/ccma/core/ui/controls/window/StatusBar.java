package bratenia.ccma.core.ui.controls.window;

import bratenia.ccma.common.ui.util.LayoutSpacing;
import bratenia.utils.fx.FxThread;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * The line at the bottom of the main window that tells what was last done.
 */
public class StatusBar extends HBox
{
    private final Label message = new Label();

    public StatusBar()
    {
        getChildren().add(message);
        setPadding(new Insets(LayoutSpacing.em(0.25), LayoutSpacing.em(0.5), LayoutSpacing.em(0.25), LayoutSpacing.em(0.5)));
        setStyle("-fx-border-color: #d0d0d0 transparent transparent transparent;");
    }

    /** Shows the message; may be called from any thread. */
    public void setMessage(String text)
    {
        FxThread.runAndWait(() -> message.setText(text));
    }
}
