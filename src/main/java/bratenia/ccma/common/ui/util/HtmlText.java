package bratenia.ccma.common.ui.util;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Turns a text with simple markup into text nodes: {@code <b>..</b>} is bold, {@code <br>} and
 * "\n" break the line.
 */
public final class HtmlText
{
    private HtmlText()
    {
    }

    public static TextFlow toTextFlow(String html)
    {
        return new TextFlow(toNodes(html).toArray(new Node[0]));
    }

    public static List<Node> toNodes(String html)
    {
        List<Node> nodes = new ArrayList<>();
        boolean bold = false;
        // Splitting keeps each tag as its own piece: "a<b>b</b>" gives "a", "<b>", "b", "</b>".
        for (String piece : html.replaceAll("(?i)<br\\s*/?>", "\n").split("(?i)(?=</?b>)|(?<=</?b>)"))
        {
            if (piece.equalsIgnoreCase("<b>") || piece.equalsIgnoreCase("</b>"))
            {
                bold = piece.length() == 3;
            }
            else if (!piece.isEmpty())
            {
                Text text = new Text(piece);
                text.setFont(Font.font(Font.getDefault().getFamily(), bold ? FontWeight.BOLD : FontWeight.NORMAL,
                                       LayoutSpacing.FONT_SIZE));
                nodes.add(text);
            }
        }
        return nodes;
    }
}
