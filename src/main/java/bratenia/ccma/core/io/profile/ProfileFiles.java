package bratenia.ccma.core.io.profile;

import bratenia.ccma.core.io.cnx.CnxData;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.utils.logging.Log;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Reads and writes profile files through CnxFiles, answering null or false instead of throwing.
 */
public final class ProfileFiles {
    private ProfileFiles() {
    }

    /**
     * Returns the file's contents, or null when it cannot be read as a spectrum.
     */
    public static ProfileFile read(Path path) {
        try {
            CnxData data = CnxFiles.read(path);
            return new ProfileFile(path, data.getSettings(), data.getProfile(), data.getMetadata());
        } catch (RuntimeException e) {
            Log.error("could not read " + path, e);
            return null;
        }
    }

    /**
     * Writes the file with the metadata it was read with; where that is not known, with the
     * metadata the file at path already holds. Returns whether it was written.
     */
    public static boolean write(Path path, ProfileFile file) {
        try {
            Map<String, String> metadata = file.getMetadata();
            if (metadata == null && Files.exists(path)) {
                metadata = readMetadata(path);
            }
            CnxFiles.write(path, new CnxData(metadata, (ProfileSettings) file.getProfile(), file.getMetaProfile()));
            return true;
        } catch (RuntimeException e) {
            Log.error("could not write " + path, e);
            return false;
        }
    }

    private static Map<String, String> readMetadata(Path path) {
        try {
            return CnxFiles.read(path).getMetadata();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
