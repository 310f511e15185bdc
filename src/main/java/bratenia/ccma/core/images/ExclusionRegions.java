package bratenia.ccma.core.images;

import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.utils.range.Interval;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The regions a spectrum's settings leave out of fitting.
 */
public final class ExclusionRegions {

    private ExclusionRegions() {
    }

    /**
     * A new collection of the settings' exclusion regions, in ppm.
     */
    public static Collection<Interval> fromSettings(ProfileSettings settings) {
        return new ArrayList<>(settings.getExclusionRegions());
    }
}
