package bratenia.ccma.core.ui.controls.events;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * A handler of action events (buttons, menu items).
 */
public interface ActionHandler extends EventHandler<ActionEvent>
{
}
