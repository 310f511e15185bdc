package bratenia.ccma.core.model.library;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.factory.ModelFactory;

/**
 * The library's compounds, looked up by name.
 */
public final class CompoundCatalog {
    CompoundCatalog() {
    }

    /**
     * A new compound of that name (case-insensitive), or null when the library has none.
     */
    public Compound find(String name) {
        for (LibraryIndex.Entry entry : LibraryIndex.entries()) {
            if (entry.compound.getName().equalsIgnoreCase(name)) {
                return ModelFactory.getInstance().createPattern(entry.compound.getKey());
            }
        }
        return null;
    }
}
