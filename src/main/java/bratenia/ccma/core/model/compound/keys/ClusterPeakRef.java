/*
 * Names a peak by cluster and peak index alone, without the compound, so it means something only
 * with the compound it is applied to, as in CompoundSpectrumRenderer; equal indices give equal
 * refs, which lets them sit in a Set.
 */
package bratenia.ccma.core.model.compound.keys;

/**
 * One peak of a cluster of the compound at hand, by cluster and peak index.
 */
public final class ClusterPeakRef {
    private final int clusterIndex;
    private final int peakIndex;

    public ClusterPeakRef(int clusterIndex, int peakIndex) {
        this.clusterIndex = clusterIndex;
        this.peakIndex = peakIndex;
    }

    public int getClusterIndex() {
        return clusterIndex;
    }

    public int getPeakIndex() {
        return peakIndex;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ClusterPeakRef && ((ClusterPeakRef) obj).clusterIndex == clusterIndex
                && ((ClusterPeakRef) obj).peakIndex == peakIndex;
    }

    @Override
    public int hashCode() {
        // E.g. (1, 2) hashes to 33, as does (0, 33); equals still keeps the two apart.
        return clusterIndex * 31 + peakIndex;
    }
}
