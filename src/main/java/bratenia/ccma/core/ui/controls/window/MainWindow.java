package bratenia.ccma.core.ui.controls.window;

import bratenia.ccma.app.AppContext;
import bratenia.ccma.common.ui.files.FileFilter;
import bratenia.ccma.core.io.cnx.CnxData;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.utils.logging.Log;

import java.nio.file.Path;
import java.util.stream.Stream;

import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * The program's window: the menus (File, Processing, Batch), the view of the open spectrum and the
 * status bar. It owns every dialog of the program.
 */
public class MainWindow extends Stage
{
    private static final String TITLE = "CCMA";

    private final AppContext context;
    private final Menu fileMenu = new Menu("File");
    private final Menu processingMenu = new Menu("Processing");
    private final Menu batchMenu = new Menu("Batch");
    private final ProjectView projectView;
    private final StatusBar statusBar = new StatusBar();

    /** Builds the window (not yet shown); call on the FX thread. */
    public MainWindow(AppContext context)
    {
        this.context = context;
        this.projectView = new ProjectView(context.getProcessor());

        MenuItem open = new MenuItem("Open spectrum...");
        open.setOnAction(event -> openSpectrum());
        MenuItem exit = new MenuItem("Exit");
        exit.setOnAction(event -> close());
        fileMenu.getItems().addAll(open, new SeparatorMenuItem(), exit);

        BorderPane layout = new BorderPane(projectView);
        layout.setTop(new MenuBar(fileMenu, processingMenu, batchMenu));
        layout.setBottom(statusBar);
        setScene(new Scene(layout, 960, 600));
        setTitle(TITLE);
        context.getProcessor().addListener(() ->
        {
            Path source = context.getProcessor().getSource();
            setTitle(source == null ? TITLE : TITLE + " - " + source.getFileName());
        });
    }

    /**
     * Adds an item at the end of a menu (in File, before Exit).
     *
     * @param menu The menu's title: "File", "Processing" or "Batch".
     * @param action Run on the FX thread when the item is chosen.
     */
    public void addMenuItem(String menu, String text, Runnable action)
    {
        Menu target = Stream.of(fileMenu, processingMenu, batchMenu)
                            .filter(candidate -> candidate.getText().equals(menu))
                            .findFirst()
                            .orElseThrow(() -> new IllegalArgumentException("no menu " + menu));
        MenuItem item = new MenuItem(text);
        item.setOnAction(event -> action.run());
        int size = target.getItems().size();
        target.getItems().add(target == fileMenu ? size - 2 : size, item);
    }

    /** The view of the open spectrum. */
    public ProjectView getAnalysis()
    {
        return projectView;
    }

    public StatusBar getStatusBar()
    {
        return statusBar;
    }

    private void openSpectrum()
    {
        FileFilter filter = new FileFilter(context.getFileSelectionOptions());
        filter.setTitle("Open spectrum");
        filter.getExtensionFilters().add(FileFilter.CNX);
        filter.setSelectedFilter(FileFilter.CNX);
        Path path = filter.showOpenDialog(this);
        if (path != null)
        {
            context.execute(() -> open(path));
        }
    }

    /** Reads a .cnx into the processor; a file that is not a spectrum gives a warning. */
    private void open(Path path)
    {
        try
        {
            CnxData data = CnxFiles.read(path);
            context.getProcessor().setProfile(data.getSettings(), path);
            statusBar.setMessage("Opened " + path.getFileName());
        }
        catch (RuntimeException e)
        {
            Log.error("cannot open " + path, e);
            Dialogs.showWarning(this, path.getFileName() + " could not be read as a spectrum.", "Open spectrum", true);
        }
    }
}
