package bratenia.ccma.core.ui.widgets.cells;

import bratenia.ccma.core.util.baseline.BaselineCorrection.SplineType;

import javafx.scene.control.ListCell;

/**
 * A list cell showing a baseline type by its display name.
 */
public class SplineTypeCell extends ListCell<SplineType> {
    @Override
    protected void updateItem(SplineType type, boolean empty) {
        super.updateItem(type, empty);
        setText(empty || type == null ? null : type.toString());
    }
}
