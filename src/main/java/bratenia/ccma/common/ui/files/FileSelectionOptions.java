package bratenia.ccma.common.ui.files;

import java.nio.file.Path;

/**
 * What the file dialogs of the program share: the folder they last showed.
 */
public class FileSelectionOptions
{
    private volatile Path lastDirectory;

    /** The folder a file dialog last showed, or null before the first one. */
    public Path getLastDirectory()
    {
        return lastDirectory;
    }

    public void setLastDirectory(Path directory)
    {
        this.lastDirectory = directory;
    }
}
