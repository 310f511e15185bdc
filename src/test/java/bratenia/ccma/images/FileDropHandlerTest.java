/*
 * Checks that a FileDropHandler for .cnx extensions accepts only matching regular files on
 * drag-over and hands only those on when they are dropped. Drag events are built around a real
 * Dragboard whose toolkit clipboard is a dynamic proxy that answers just the file queries. The
 * handler is an anonymous subclass that records each list of files it receives.
 */
package bratenia.ccma.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.files.types.FileType;
import bratenia.ccma.testutil.Fx;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javafx.event.EventType;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDropHandlerTest {

    @TempDir
    Path dir;

    @Test
    void acceptsCnxRefusesTextAndFoldersAndHandsDroppedFilesOn() throws Exception {
        Path cnx = Files.createFile(dir.resolve("a.cnx"));
        Path text = Files.createFile(dir.resolve("b.txt"));
        // A folder whose name ends in .cnx must still be refused, so the check goes beyond the
        // extension.
        Path folder = Files.createDirectory(dir.resolve("c.cnx"));
        List<List<File>> dropped = new ArrayList<>();
        // Records each call, so the test can check both how many drops reached it and which files
        // each one carried.
        FileDropHandler handler = new FileDropHandler(false, FileType.CNX.getExtensions()) {
            @Override
            protected void onFilesDropped(List<File> files) {
                dropped.add(files);
            }
        };

        Fx.run(() -> {
            assertTrue(accepts(handler, cnx));
            assertFalse(accepts(handler, text));
            assertFalse(accepts(handler, folder));

            // Only the matching files of a drop are handed on.
            DragEvent drop = event(DragEvent.DRAG_DROPPED, cnx, text, folder);
            handler.handle(drop);
            assertTrue(drop.isDropCompleted());
        });
        // Checked after Fx.run returns: exactly one call, carrying only a.cnx.
        assertEquals(List.of(List.of(cnx.toFile())), dropped);
    }

    private static boolean accepts(FileDropHandler handler, Path file) {
        DragEvent over = event(DragEvent.DRAG_OVER, file);
        handler.handle(over);
        // Acceptance alone is not enough; the accepted mode must also be COPY.
        return over.isAccepted() && over.getAcceptedTransferMode() == TransferMode.COPY;
    }

    /** A drag event whose (real) dragboard carries the files, over a proxy of the system clipboard. */
    private static DragEvent event(EventType<DragEvent> type, Path... files) {
        // The proxy answers by method name: file-format queries get the files and COPY, and any
        // other method gets null.
        TKClipboard peer = (TKClipboard) Proxy.newProxyInstance(TKClipboard.class.getClassLoader(),
                new Class<?>[] {TKClipboard.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "hasContent" -> args[0] == DataFormat.FILES;
                    case "getContent" -> args[0] == DataFormat.FILES ? Stream.of(files).map(Path::toFile).toList() : null;
                    case "getContentTypes" -> Set.of(DataFormat.FILES);
                    case "getTransferModes" -> EnumSet.of(TransferMode.COPY);
                    default -> null;
                });
        // The four zeros are the scene and screen coordinates; the source, target, gesture source,
        // gesture target and pick result stay null.
        return new DragEvent(null, null, type, DragboardHelper.createDragboard(peer), 0, 0, 0, 0,
                TransferMode.COPY, null, null, null);
    }
}
