package bratenia.ccma.core.files.types;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The file types the program reads, with their extension and glob patterns.
 */
public enum FileType {
    CNX("cnx");

    private final String extension;

    FileType(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * The glob patterns of the type's file names, e.g. "*.cnx".
     */
    public String[] getExtensions() {
        return new String[]{"*." + extension};
    }

    /**
     * Whether the path is a regular file (or not yet existing) with the type's extension.
     */
    public boolean matches(Path path) {
        return path.getFileName() != null && !Files.isDirectory(path)
                && path.getFileName().toString().toLowerCase().endsWith("." + extension);
    }
}
