package bratenia.ccma.core.ui.controls;

import javafx.scene.Node;
import javafx.scene.control.Button;

/**
 * The program's push button, with a text and optionally an icon.
 */
public class AppButton extends Button
{
    public AppButton(String text)
    {
        super(text);
    }

    public AppButton(String text, Node graphic)
    {
        super(text, graphic);
    }
}
