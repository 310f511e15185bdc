package bratenia.ccma.app;

import bratenia.ccma.application.batch.BatchRunner;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.export.spectrum.text.jcamp.JcampWriter;
import bratenia.ccma.g.f.baseline.BaselineEditor;
import bratenia.ccma.jcampexport.JcampExportModel;
import bratenia.ccma.jcampexport.JcampExportWizard;
import bratenia.ccma.processing.ProcessingWizard;
import bratenia.utils.files.FileUtils;
import bratenia.utils.logging.Log;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * Starts the program: with arguments it runs a batch command, without it opens the window. It is
 * not an Application itself, so that it starts with JavaFX on the class path.
 */
public final class Main
{
    private Main()
    {
    }

    public static void main(String[] args)
    {
        if (args.length > 0)
        {
            BatchRunner.runCommand(args);
        }
        else
        {
            Application.launch(Window.class, args);
        }
    }

    /** The JavaFX application that shows the main window. */
    public static final class Window extends Application
    {
        @Override
        public void start(Stage primaryStage)
        {
            AppContext context = new AppContext();
            context.getMainWindow().addMenuItem("Processing", "Baseline correction...", () -> BaselineEditor.open(context));
            context.getMainWindow().addMenuItem("File", "Export to JCAMP...", () -> context.execute(() -> exportJcamp(context)));
            context.getMainWindow().addMenuItem("Processing", "Batch processing wizard...", () -> ProcessingWizard.open(context));
            String[] batchItems = {"Auto-fit...", "Edit...", "Import profile...", "Linear fit...", "Compound snapping..."};
            for (int mode = 1; mode <= batchItems.length; mode++)
            {
                int batchMode = mode;
                context.getMainWindow().addMenuItem("Batch", batchItems[mode - 1],
                        () -> context.execute(new bratenia.ccma.batch.task.BatchRunner(context, batchMode)));
            }
            context.getMainWindow().show();
        }
    }

    /**
     * Asks for spectra with the JCAMP export wizard and, on Finish, writes NAME.jdx beside each
     * .cnx found; a file that fails is logged and the others are still written. Runs on a worker.
     */
    static void exportJcamp(AppContext context)
    {
        JcampExportModel model = (JcampExportModel) new JcampExportWizard(context).prompt();
        if (model != null)
        {
            int written = 0;
            for (Object source : model.getCnxFiles())
            {
                Path cnx = (Path) source;
                try
                {
                    ProfileSettings settings = new ProfileSettings(CnxFiles.read(cnx).getSettings());
                    settings.update(false, true);
                    Path jdx = cnx.resolveSibling(FileUtils.removeExtension(cnx.getFileName()) + ".jdx");
                    try (Writer writer = Files.newBufferedWriter(jdx, StandardCharsets.UTF_8))
                    {
                        JcampWriter.write(writer, settings, cnx);
                    }
                    written++;
                }
                catch (IOException | RuntimeException e)
                {
                    Log.error("cannot export " + cnx, e);
                }
            }
            context.getStatusBar().setMessage(written + " of " + model.getCnxFiles().size() + " spectra exported to JCAMP-DX");
        }
    }
}
