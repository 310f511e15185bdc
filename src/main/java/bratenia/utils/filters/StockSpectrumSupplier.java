package bratenia.utils.filters;

import java.nio.file.Path;

import bratenia.utils.files.ExtensionFilter;

/**
 * Tells a file scan which files to collect: those with one extension, ignoring case.
 */
public class StockSpectrumSupplier
{
    private final ExtensionFilter filter;

    /** @param extension The extension of the files to collect, e.g. "cnx". */
    public StockSpectrumSupplier(String extension)
    {
        this.filter = new ExtensionFilter(extension);
    }

    /** Tells whether the scan collects this file. */
    public boolean accepts(Path file)
    {
        return filter.matches(file);
    }
}
