package bratenia.utils.files;

import java.io.File;
import java.util.List;

import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;

/**
 * Helpers for drag and drop of files.
 */
public final class DragDropUtils
{
    private DragDropUtils()
    {
    }

    /** Returns the files carried by the drag event, or null when it carries none. */
    public static List<File> getDroppedFiles(DragEvent event)
    {
        Dragboard dragboard = event.getDragboard();
        return dragboard != null && dragboard.hasFiles() ? dragboard.getFiles() : null;
    }
}
