package bratenia.ccma.core.model.compound.keys;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

/**
 * Identifies a library compound by id and version; the name is carried along for display and for
 * matching across libraries. Keys are ordered by name, then id and version.
 */
public final class CompoundKey implements Comparable<CompoundKey> {
    private static final Comparator<CompoundKey> ORDER = Comparator.comparing(CompoundKey::getName)
            .thenComparing(CompoundKey::getId).thenComparingLong(CompoundKey::getVersion);

    private final UUID id;
    private final long version;
    private final String name;

    public CompoundKey(UUID id, long version, String name) {
        this.id = Objects.requireNonNull(id);
        this.version = version;
        this.name = Objects.requireNonNull(name);
    }

    public UUID getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(CompoundKey other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CompoundKey && ((CompoundKey) obj).id.equals(id) && ((CompoundKey) obj).version == version;
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 31 + Long.hashCode(version);
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
