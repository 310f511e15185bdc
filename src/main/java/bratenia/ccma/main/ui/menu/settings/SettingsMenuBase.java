package bratenia.ccma.main.ui.menu.settings;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;

/**
 * A settings menu that builds its items each time it is shown.
 */
public class SettingsMenuBase extends ContextMenu {

    /**
     * Shows the menu at the anchor once {@link #updateItems(Node)} has agreed.
     */
    @Override
    public void show(Node anchor, Side side, double dx, double dy) {
        if (updateItems(anchor)) {
            super.show(anchor, side, dx, dy);
        }
    }

    /**
     * Brings the items up to date before the menu shows.
     *
     * @param owner The node the menu shows at.
     * @return Whether the menu shows.
     */
    protected boolean updateItems(Node owner) {
        return true;
    }
}
