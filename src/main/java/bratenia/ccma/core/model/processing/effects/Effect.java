package bratenia.ccma.core.model.processing.effects;

import bratenia.ccma.core.model.settings.ProfileSettings;

/**
 * One step of a spectrum's processing. Effects are saved with the spectrum by class name, so an
 * implementation is a plain class of values.
 */
public interface Effect {
    /**
     * Returns the points after this step, as a new array.
     */
    double[] apply(double[] points, ProfileSettings settings);
}
