package bratenia.ccma.jcampexport;

import bratenia.ccma.common.ui.dialogs.wizard.ModelBase;
import bratenia.utils.fx.FxThread;

import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the state of the JCAMP export wizard: the files the user chose,
 * the cnx files found in them and where the output goes.
 */
public final class JcampExportModel extends ModelBase {

    /**
     * The properties whose changes are passed to listeners.
     */
    public enum ExportProperty {
        /**
         * Listeners can subscribe to a subset of these; ChooseFilesStep listens only to
         * CHOSEN_FILES and CNX_FILES.
         */
        CHOSEN_FILES, CNX_FILES, OUTPUT_NEXT_TO_SRC, OUTPUT_DIR,
        MAX_FILENAME_FOUND, OVERWRITE_STATE
    }

    /**
     * Starts empty rather than null, so getChosenFiles never returns null.
     */
    private Path[] chosenFiles = new Path[0];
    /**
     * Always a non-null set; setCnxFiles replaces it with an immutable copy.
     */
    private Set<Path> cnxFiles = Collections.emptySet();
    private boolean started = false;
    private boolean outputNextToSource = false;
    private Path outputDir = null;
    private OutputFlags outputFlags = null;

    JcampExportModel() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public String describe() {
        // With nothing chosen this reports 0 source spectra, and "Output Dir: null" unless an
        // output directory was set.
        int numFilesToProcess = cnxFiles.size();
        StringBuilder result = new StringBuilder();
        result.append("   Chosen Files:                  " + getChosenFiles().length)
                .append("\n");
        result.append("   Source Spectra:                " + numFilesToProcess)
                .append("\n");
        if (outputNextToSource) {
            result.append("   Output Next to Src:            " + outputNextToSource);
        } else {
            result.append("   Output Dir:                    " + outputDir);
        }
        return result.toString();
    }

    /**
     * @return a non-null array of the files user chose
     */
    Path[] getChosenFiles() {
        assert chosenFiles != null;
        // Returns a clone so callers cannot change the model's array without going through
        // setChosenFiles.
        return chosenFiles.clone();
    }

    /**
     * @param files the files user chose
     */
    void setChosenFiles(Path[] files) {
        // The copy is made on the caller's thread, so later changes to the caller's array do not
        // reach the model.
        final Path[] copy;
        if (files == null) {
            copy = new Path[0];
        } else {
            copy = files.clone();
        }
        // The field is written and the event fired on the FX thread, and only when the contents
        // differ. Setting equal paths again fires nothing.
        FxThread.run(() -> {
            if (!Arrays.equals(copy, chosenFiles)) {
                chosenFiles = copy;
                fireChanged(ExportProperty.CHOSEN_FILES);
            }
        });
    }

    /**
     * @return a non-null Set of the cnx files found in the chosen files
     */
    public Set getCnxFiles() {
        return cnxFiles;
    }

    /**
     * @param files the cnx files found in the chosen files; null means none
     */
    void setCnxFiles(Set files) {
        if (files == null) {
            files = new HashSet();
        }
        // An immutable copy means readers of getCnxFiles cannot change the model's set.
        final ImmutableSet immutable = ImmutableSet.copyOf(files);
        FxThread.run(() -> {
            if (!immutable.equals(cnxFiles)) {
                cnxFiles = immutable;
                fireChanged(ExportProperty.CNX_FILES);
            }
        });
    }

    /**
     * Simple value class for whether the output goes next to the source
     * files and whether existing files are overwritten.
     */
    public static class OutputFlags {
        private boolean outputNextToSrc;
        private boolean overwrite;

        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if (obj instanceof OutputFlags) {
                OutputFlags otherFlags = (OutputFlags) obj;
                result =
                        (outputNextToSrc == otherFlags.outputNextToSrc) &&
                                (overwrite == otherFlags.overwrite);
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Equal flags always give equal hashes. The two mixed states collide, for example 1231
            // + 1237 = 2468 for both.
            return Boolean.valueOf(outputNextToSrc).hashCode()
                    + Boolean.valueOf(overwrite).hashCode();
        }
    }
}
