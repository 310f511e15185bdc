package bratenia.ccma.common.ui.controls;

import bratenia.ccma.common.ui.util.LayoutSpacing;

import javafx.geometry.Insets;
import javafx.scene.text.TextFlow;

/**
 * The block of text a wizard's summary step shows.
 */
public class SummaryText extends TextFlow {

    public SummaryText() {
        setPadding(new Insets(LayoutSpacing.em(1)));
    }
}
