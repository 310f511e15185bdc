package bratenia.ccma.core.model.library;

import bratenia.ccma.core.io.pack.PackReader;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.ui.dialogs.progress.ProgressDialog;
import bratenia.utils.progress.ProgressMonitor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The compound library shipped with the program (the resource /library/default.pack), numbered
 * in file order.
 */
public final class LibraryIndex {

    /**
     * A library compound with its number in the library.
     */
    public static final class Entry {
        public final Integer key;
        public final Compound compound;

        Entry(Integer key, Compound compound) {
            this.key = key;
            this.compound = compound;
        }
    }

    private static List<Entry> entries;

    private LibraryIndex() {
    }

    public static synchronized Collection<Entry> entries() {
        if (entries == null) {
            try (Reader reader = new InputStreamReader(LibraryIndex.class.getResourceAsStream("/library/default.pack"), StandardCharsets.UTF_8)) {
                List<Entry> loaded = new ArrayList<>();
                for (Compound compound : PackReader.read(reader)) {
                    loaded.add(new Entry(loaded.size(), compound));
                }
                entries = loaded;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return entries;
    }

    /**
     * Loads the library entries before a batch operation uses them. The program ships one library,
     * so every key names it; the cancel token and progress are not needed for this one load.
     */
    public static void prepare(String libraryKey, ProgressDialog.CancelToken cancel, ProgressMonitor progress) {
        entries();
    }
}
