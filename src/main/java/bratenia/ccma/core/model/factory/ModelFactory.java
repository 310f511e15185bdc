package bratenia.ccma.core.model.factory;

import bratenia.ccma.core.model.compound.ClusteredCompound;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.library.LibraryIndex;

import java.util.List;

/**
 * Creates compounds for keys from the library.
 */
public final class ModelFactory {
    private static final ModelFactory INSTANCE = new ModelFactory();

    private ModelFactory() {
    }

    public static ModelFactory getInstance() {
        return INSTANCE;
    }

    /**
     * A new compound under the given key with the clusters of the library compound of the same id,
     * else of the same name (case-insensitive); a compound without clusters when the library has
     * neither.
     */
    public Compound createPattern(CompoundKey key) {
        ClusteredCompound byName = null;
        for (LibraryIndex.Entry entry : LibraryIndex.entries()) {
            ClusteredCompound compound = (ClusteredCompound) entry.compound;
            if (compound.getKey().getId().equals(key.getId())) {
                return compound.withKey(key);
            }
            if (byName == null && compound.getName().equalsIgnoreCase(key.getName())) {
                byName = compound;
            }
        }
        return byName != null ? byName.withKey(key) : new ClusteredCompound(key, List.of());
    }
}
