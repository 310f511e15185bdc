package bratenia.ccma.core.filter;

import bratenia.ccma.core.model.compound.keys.CompoundKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Chooses which compounds take part in a profile: every compound passes except the rejected ones.
 */
public class CompoundFilter {
    private final Set<CompoundKey> rejected;

    public CompoundFilter(Collection<CompoundKey> rejected) {
        this.rejected = new HashSet<>(rejected);
    }

    public boolean passes(CompoundKey key) {
        return !rejected.contains(key);
    }
}
