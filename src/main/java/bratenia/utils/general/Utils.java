package bratenia.utils.general;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * General helpers.
 */
public final class Utils
{
    private static final String ELLIPSIS = "...";

    private Utils()
    {
    }

    /** Tells whether the path is a regular file that can be read. */
    public static boolean isValidFile(Path path)
    {
        return Files.isRegularFile(path) && Files.isReadable(path);
    }

    /**
     * Shortens the text to fit the width (in pixels) in the given font by replacing its middle
     * with "...", so both the start and the end (e.g. of a path, its file name) stay visible.
     */
    public static String ellipsize(String text, double width, Font font)
    {
        if(textWidth(text, font) <= width)
        {
            return text;
        }
        // Find the most characters kept that still fit.
        int low = 0;
        int high = text.length();
        while(low < high)
        {
            int mid = (low + high + 1) / 2;
            if(textWidth(elide(text, mid), font) <= width)
            {
                low = mid;
            } else
            {
                high = mid - 1;
            }
        }
        return elide(text, low);
    }

    private static String elide(String text, int kept)
    {
        int head = (kept + 1) / 2;
        return text.substring(0, head) + ELLIPSIS + text.substring(text.length() - (kept - head));
    }

    private static double textWidth(String text, Font font)
    {
        Text node = new Text(text);
        node.setFont(font);
        return node.getLayoutBounds().getWidth();
    }
}
