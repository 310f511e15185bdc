package bratenia.ccma.core.model.library;

/**
 * Gives the compound catalog of the library.
 */
public final class Catalogs {
    private static final CompoundCatalog CATALOG = new CompoundCatalog();

    private Catalogs() {
    }

    public static CompoundCatalog getCatalog() {
        return CATALOG;
    }
}
