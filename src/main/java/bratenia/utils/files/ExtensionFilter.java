package bratenia.utils.files;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Locale;

/**
 * Accepts files whose name ends with one extension, ignoring case.
 */
public class ExtensionFilter implements PathMatcher
{
    private final String suffix;

    /** @param extension The extension, with or without its leading dot, e.g. "cnx". */
    public ExtensionFilter(String extension)
    {
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        this.suffix = "." + ext.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean matches(Path path)
    {
        Path name = path.getFileName();
        return name != null && name.toString().toLowerCase(Locale.ROOT).endsWith(suffix);
    }
}
