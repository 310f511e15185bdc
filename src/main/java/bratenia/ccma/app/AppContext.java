package bratenia.ccma.app;

import bratenia.ccma.common.ui.files.FileSelectionOptions;
import bratenia.ccma.core.ui.controls.window.MainWindow;
import bratenia.ccma.core.ui.controls.window.ProjectView;
import bratenia.ccma.core.ui.controls.window.StatusBar;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.stage.Stage;

/**
 * What the window's operations share: the main window, the open spectrum (processor), the worker
 * threads, the status bar, the options, the running tasks and the file dialogs' settings.
 */
public class AppContext
{
    private final Processor processor = new Processor();
    private final Options options = new Options();
    private final TaskRegistry taskRegistry = new TaskRegistry();
    private final FileSelectionOptions fileSelectionOptions = new FileSelectionOptions();
    private final ExecutorService executor = Executors.newCachedThreadPool(task ->
    {
        Thread thread = new Thread(task, "ccma-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final MainWindow mainWindow;

    /** Creates the context with its main window, not yet shown; call on the FX thread. */
    public AppContext()
    {
        mainWindow = new MainWindow(this);
    }

    public MainWindow getMainWindow()
    {
        return mainWindow;
    }

    public Stage getWindow()
    {
        return mainWindow;
    }

    public Stage getOwner()
    {
        return mainWindow;
    }

    public Processor getProcessor()
    {
        return processor;
    }

    /** Runs the task on a worker thread. */
    public void execute(Runnable task)
    {
        executor.execute(task);
    }

    public StatusBar getStatusBar()
    {
        return mainWindow.getStatusBar();
    }

    public Options getOptions()
    {
        return options;
    }

    public ProjectView getProjectView()
    {
        return mainWindow.getAnalysis();
    }

    public TaskRegistry getTaskRegistry()
    {
        return taskRegistry;
    }

    public FileSelectionOptions getFileSelectionOptions()
    {
        return fileSelectionOptions;
    }

    public FileSelectionOptions getFileChooserSettings()
    {
        return fileSelectionOptions;
    }

    /** The user's options of the window. */
    public static final class Options
    {
        /** Rruff mode (CMX baselines choose their window count) is not offered: always false. */
        public boolean isRruffMode()
        {
            return false;
        }
    }

    /** How many tasks of each name are running. */
    public static final class TaskRegistry
    {
        private final Map<String, Integer> counts = new HashMap<>();

        public synchronized void register(String name)
        {
            counts.merge(name, 1, Integer::sum);
        }

        public synchronized void unregister(String name)
        {
            counts.computeIfPresent(name, (key, count) -> count > 1 ? count - 1 : null);
        }
    }
}
