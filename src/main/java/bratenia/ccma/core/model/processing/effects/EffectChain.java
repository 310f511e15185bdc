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

    /**
     * Puts the baseline where the chain's baseline effect stood (at the end when it had none),
     * taking out any other baseline effect; null only takes them out.
     */
    public void replaceBaseline(BaselineEffect baseline) {
        int index = 0;
        while (index < effects.size() && !(effects.get(index) instanceof BaselineEffect)) {
            index++;
        }
        effects.removeIf(effect -> effect instanceof BaselineEffect);
        if (baseline != null) {
            effects.add(Math.min(index, effects.size()), baseline);
        }
    }
}
