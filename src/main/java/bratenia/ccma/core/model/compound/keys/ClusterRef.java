/*
 * Wraps a cluster index as a value: two refs are equal when their indices match, so they can serve
 * as map or set keys.
 */
package bratenia.ccma.core.model.compound.keys;

/**
 * A cluster of the compound at hand, by index.
 */
public final class ClusterRef {
    private final int clusterIndex;

    public ClusterRef(int clusterIndex) {
        this.clusterIndex = clusterIndex;
    }

    public int getClusterIndex() {
        return clusterIndex;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ClusterRef && ((ClusterRef) obj).clusterIndex == clusterIndex;
    }

    @Override
    public int hashCode() {
        // Equal indices give equal hashes, which keeps this consistent with equals; index 3, for
        // example, hashes to 3.
        return clusterIndex;
    }
}
