package bratenia.ccma.common.ui.files;

import bratenia.ccma.core.files.types.FileType;
import bratenia.utils.concurrent.FxTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

/**
 * A file dialog with its title and file type filters, opening in the folder the program's dialogs
 * last showed. The dialogs may be shown from any thread: they run on the FX thread and the caller
 * waits for the choice.
 */
public class FileFilter
{
    /** Spectra (.cnx). */
    public static final ExtensionFilter CNX = new ExtensionFilter("Spectra (*.cnx)", FileType.CNX.getExtensions());

    /** All files. */
    public static final ExtensionFilter DEFAULT_FILTER = new ExtensionFilter("All files", "*");

    private final FileSelectionOptions options;
    private final List<ExtensionFilter> extensionFilters = new ArrayList<>();
    private String title;
    private ExtensionFilter selectedFilter;

    public FileFilter(FileSelectionOptions options)
    {
        this.options = options;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    /** The filters offered, in order; the list may be changed. */
    public List<ExtensionFilter> getExtensionFilters()
    {
        return extensionFilters;
    }

    public void setSelectedFilter(ExtensionFilter filter)
    {
        this.selectedFilter = filter;
    }

    /** Asks for one file; returns null when the dialog is cancelled. */
    public Path showOpenDialog(Window owner)
    {
        List<Path> chosen = show(() -> Collections.singletonList(createChooser().showOpenDialog(owner)));
        return chosen.isEmpty() ? null : chosen.get(0);
    }

    /** Asks for several files; returns an empty list when the dialog is cancelled. */
    public List<Path> showOpenMultipleDialog(Window owner)
    {
        return show(() -> createChooser().showOpenMultipleDialog(owner));
    }

    /** Asks for a folder; returns null when the dialog is cancelled. */
    public Path showDialog(Window owner)
    {
        List<Path> chosen = show(() ->
        {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(title);
            chooser.setInitialDirectory(initialDirectory());
            return Collections.singletonList(chooser.showDialog(owner));
        });
        return chosen.isEmpty() ? null : chosen.get(0);
    }

    private FileChooser createChooser()
    {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.getExtensionFilters().setAll(extensionFilters);
        chooser.setSelectedExtensionFilter(selectedFilter);
        chooser.setInitialDirectory(initialDirectory());
        return chooser;
    }

    private File initialDirectory()
    {
        Path last = options.getLastDirectory();
        return last != null && Files.isDirectory(last) ? last.toFile() : null;
    }

    /**
     * Shows a dialog on the FX thread and returns the files chosen, remembering their folder. A
     * cancelled dialog gives null, or a list holding null.
     */
    @SuppressWarnings("unchecked")
    private List<Path> show(Supplier<List<File>> dialog)
    {
        List<File> files = (List<File>) new FxTask()
        {
            @Override
            protected Object call()
            {
                return dialog.get();
            }
        }.execute();
        List<Path> chosen = new ArrayList<>();
        if (files != null)
        {
            files.stream().filter(Objects::nonNull).forEach(file -> chosen.add(file.toPath()));
        }
        if (!chosen.isEmpty())
        {
            Path first = chosen.get(0);
            options.setLastDirectory(Files.isDirectory(first) ? first : first.getParent());
        }
        return chosen;
    }
}
