package bratenia.ccma.images;

import bratenia.utils.files.PatternPathMatcher;
import bratenia.utils.files.DragDropUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Implements a generic event handler for drag-and-drop events so that files can
 * be dropped onto the application.
 */
public abstract class FileDropHandler implements EventHandler
{
    //--------------------------------------------------------------------------------------------------//
    // Variables
    //--------------------------------------------------------------------------------------------------//

    /**
     * The path matcher for determining which files are drop-able. This is immutable after construction.
     */
    private final PathMatcher pathMatcher;

    //--------------------------------------------------------------------------------------------------//
    // Construction
    //--------------------------------------------------------------------------------------------------//

    /**
     * Creates a file drop handler with the specified path matcher pattern to accept files with. If no
     * patterns are specified then all files are accepted, except directories unless they are allowed.
     *
     * @param allowDirectories Whether directories may be dropped.
     * @param patterns The patterns to use for matching accepted file types/extensions.
     */
    public FileDropHandler(final boolean allowDirectories, String ... patterns)
    {
        // Null or empty varargs mean no pattern matching, leaving only the directory rule.
        if(patterns != null && patterns.length > 0)
        {
            this.pathMatcher = new PatternPathMatcher(patterns)
            {
                // Directories are rejected before pattern matching, so a directory whose name
                // matches a pattern is still refused.
                @Override
                public boolean matches(Path path)
                {
                    // Immediately reject any path that is a directory
                    if(!allowDirectories && Files.isDirectory(path))
                    {
                        return false;
                    }

                    return super.matches(path);
                }
            };
        } else
        {
            // Only allow non-directory files to be dropped
            if(!allowDirectories)
            {
                // Accepts any path that is not a directory.
                this.pathMatcher = new PathMatcher()
                {
                    @Override
                    public boolean matches(Path path)
                    {
                        return !Files.isDirectory(path);
                    }
                };
            } else
            {
                // A null matcher means every dropped path is acceptable; handleDragEvent checks
                // for null before using it.
                this.pathMatcher = null;
            }
        }
    }

    //--------------------------------------------------------------------------------------------------//
    // Methods
    //--------------------------------------------------------------------------------------------------//

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(Event event)
    {
        // The cast assumes this handler is registered only for drag events. Any other event type
        // throws ClassCastException.
        handleDragEvent((DragEvent)event);
    }

    /**
     * Only DRAG_OVER and DRAG_DROPPED are handled. Other drag events are neither accepted nor
     * consumed.
     */
    public void handleDragEvent(DragEvent event) {
        // On drag-over, accept matching files and bring the window to the front
        //noinspection ConstantConditions
        if(event.getEventType() == DragEvent.DRAG_OVER)
        {
            // Accept files if there are any
            Dragboard dragboard = event.getDragboard();

            if(dragboard.hasFiles())
            {
                // Get the set of accepted files
                List<File> files = dragboard.getFiles();

                // Starts true so that a missing matcher accepts any file list.
                boolean hasAcceptableFiles = true;
                // Path matching
                if(pathMatcher != null)
                {
                    // Check each file to see if it passes for path matching
                    hasAcceptableFiles = files.stream().filter((file) ->
                    {

                        // A single matching file is enough to accept the drag. The drop branch
                        // hands on only the matching files.
                        return pathMatcher.matches(file.toPath());

                    }).findAny().isPresent();

                }

                // If nothing matches, no transfer mode is accepted, so the drop is not offered.
                if(hasAcceptableFiles)
                {
                    EventTarget eventTarget = event.getTarget();
                    if(eventTarget instanceof Node)
                    {
                        Node node = (Node)eventTarget;
                        Scene scene = node.getScene();
                        if(scene != null)
                        {
                            Window window = scene.getWindow();
                            if(window instanceof Stage)
                            {
                                Stage stage = (Stage)window;
                                // Only a Stage window can be brought to the front; other windows
                                // are left as they are.
                                stage.toFront();
                            }
                        }
                    }
                    // Only copy is accepted; move and link are refused.
                    event.acceptTransferModes(TransferMode.COPY);
                    event.consume();
                }
            }
        } else
        {
            //noinspection ConstantConditions
            if(event.getEventType() == DragEvent.DRAG_DROPPED)
            {
                List<File> files = DragDropUtils.getDroppedFiles(event);
                if(files != null)
                {
                    onFilesDropped(pathMatcher == null ? files : files.stream().filter((file) -> pathMatcher.matches(file.toPath())).collect(Collectors.toList()));
                }

                // The drop is reported as complete only when the file list was obtained, and
                // onFilesDropped never receives null.
                event.setDropCompleted(files != null);
                event.consume();
            }
        }
    }

    /**
     * Called when files are dropped on the control. Any further processing should probably
     * be done on a task.
     *
     * @param files The list of files to drop. This is never null but may be empty.
     */
    protected abstract void onFilesDropped(List<File> files);
}
