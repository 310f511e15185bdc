/*
 * Identifies one cluster of a compound by compound key and index, the form in which
 * ClusteredCompound asks the profile for shifts and locks. Keys sort by compound key first, then
 * by index, and equality and hash code use the same two parts.
 */
package bratenia.ccma.core.model.compound.keys;

import java.util.Objects;

/**
 * Identifies one cluster of a compound by the compound's key and the cluster index.
 */
public final class ClusterKey implements Comparable<ClusterKey> {
    private final CompoundKey compoundKey;
    private final int index;

    public ClusterKey(CompoundKey compoundKey, int index) {
        // A null compound key fails here at once, since compareTo, equals and hashCode all
        // dereference it.
        this.compoundKey = Objects.requireNonNull(compoundKey);
        this.index = index;
    }

    public CompoundKey getCompoundKey() {
        return compoundKey;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The same value as getIndex.
     */
    public int getClusterIndex() {
        return index;
    }

    @Override
    public int compareTo(ClusterKey other) {
        int result = compoundKey.compareTo(other.compoundKey);
        return result != 0 ? result : Integer.compare(index, other.index);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ClusterKey && ((ClusterKey) obj).compoundKey.equals(compoundKey) && ((ClusterKey) obj).index == index;
    }

    @Override
    public int hashCode() {
        return compoundKey.hashCode() * 31 + index;
    }

    @Override
    public String toString() {
        return compoundKey.getName() + " #" + index;
    }
}
