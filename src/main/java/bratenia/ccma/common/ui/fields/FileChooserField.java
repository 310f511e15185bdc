package bratenia.ccma.common.ui.fields;

import bratenia.ccma.common.ui.files.FileFilter;
import bratenia.ccma.common.ui.util.LayoutSpacing;

import java.nio.file.Path;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * A labelled list of chosen files and folders with buttons that add to it through file dialogs
 * or clear it. Each choice fires an {@link ActionEvent} on the field, handled by
 * {@link #setOnFilesChosen}.
 */
public class FileChooserField extends VBox {

    /**
     * What the field chooses.
     */
    public enum Mode {
        /** Any number of files and folders. */
        MULTI_OPEN
    }

    private final FileFilter filter;
    private final ListView<Path> pathList = new ListView<>();

    /**
     * @param prompt the label above the list
     * @param filter the dialogs' title and file types
     * @param mode what the field chooses
     */
    public FileChooserField(String prompt, FileFilter filter, Mode mode) {
        super(LayoutSpacing.em(0.5));
        this.filter = filter;
        pathList.setPrefSize(LayoutSpacing.em(34), LayoutSpacing.em(10));

        Button addFiles = new Button("Add Files...");
        addFiles.setOnAction(e -> choose(filter.showOpenMultipleDialog(getWindow())));
        Button addFolder = new Button("Add Folder...");
        addFolder.setOnAction(e -> {
            Path folder = filter.showDialog(getWindow());
            if (folder != null) {
                choose(List.of(folder));
            }
        });
        Button clear = new Button("Clear");
        clear.setOnAction(e -> {
            getPaths().clear();
            fireEvent(new ActionEvent(this, this));
        });
        VBox buttons = new VBox(LayoutSpacing.em(0.5), addFiles, addFolder, clear);
        buttons.getChildren().forEach(b -> ((Button) b).setMaxWidth(Double.MAX_VALUE));
        getChildren().addAll(new Label(prompt), new HBox(LayoutSpacing.em(0.5), pathList, buttons));
    }

    /**
     * @return the chosen files and folders, shown in the field
     */
    public ObservableList<Path> getPaths() {
        return pathList.getItems();
    }

    /**
     * @param handler called after each choice, or null for none
     */
    public void setOnFilesChosen(EventHandler<ActionEvent> handler) {
        setEventHandler(ActionEvent.ACTION, handler);
    }

    private Window getWindow() {
        return getScene() == null ? null : getScene().getWindow();
    }

    /**
     * Adds the paths not chosen yet and tells the handler; a cancelled dialog (none) does nothing.
     */
    private void choose(List<Path> chosen) {
        if (!chosen.isEmpty()) {
            chosen.stream().filter(p -> !getPaths().contains(p)).forEach(getPaths()::add);
            fireEvent(new ActionEvent(this, this));
        }
    }
}
