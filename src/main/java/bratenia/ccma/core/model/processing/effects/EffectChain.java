package bratenia.ccma.core.model.processing.effects;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The ordered processing steps that turn a spectrum's raw points into its processed points.
 */
public final class EffectChain {
    private final List<Effect> effects = new ArrayList<>();

    public EffectChain() {
    }

    public EffectChain(EffectChain other) {
        effects.addAll(other.effects);
    }

    public Stream<Effect> effects() {
        return effects.stream();
    }

    /**
     * The live list of steps.
     */
    public List<Effect> getEffects() {
        return effects;
    }
}
