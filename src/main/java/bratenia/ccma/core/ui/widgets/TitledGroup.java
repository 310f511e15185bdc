package bratenia.ccma.core.ui.widgets;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A group of controls under a title, framed by a thin border.
 */
public class TitledGroup extends VBox
{
    private final StackPane contentBox;

    public TitledGroup(String title, Node content)
    {
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-weight: bold;");
        contentBox = new StackPane(content);
        contentBox.setStyle("-fx-border-color: #c8c8c8; -fx-border-radius: 4;");
        getChildren().addAll(titleLabel, contentBox);
        setSpacing(4);
    }

    /** Sets the space between the border and the content. */
    public void setContentPadding(Insets padding)
    {
        contentBox.setPadding(padding);
    }
}
