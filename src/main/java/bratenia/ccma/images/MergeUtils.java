package bratenia.ccma.images;

import bratenia.ccma.core.filter.CompoundFilter;
import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;

/**
 * Brings a profile made on one spectrum to another spectrum before the two are merged.
 */
public final class MergeUtils {

    private MergeUtils() {
    }

    /**
     * The spectrum's reference concentration in mM, 1 mM when it has none. A concentration in mM
     * does not depend on the spectrometer frequency, so refFreq does not change it.
     */
    public static double computeReferenceConcentration(ProfileSettings settings, double refFreq) {
        double concentration = settings.getReference().getConcentration();
        return concentration > 0 ? concentration : 1.0;
    }

    /**
     * A copy of the added profile with only the compounds the settings' compound filter passes,
     * its concentrations scaled from the reference concentration the profile was measured against
     * to refConc (left as they are when that is not known). Shifts are in ppm, which do not depend
     * on the spectrometer frequency, so refFreq does not change them.
     */
    public static MetaProfile alignMetaProfile(ProfileSettings settings, MetaProfile added, double refFreq, double refConc) {
        MetaProfile aligned = new MetaProfile(added);
        CompoundFilter filter = settings.getCompoundFilter();
        double scale = added.getReferenceConcentration() > 0 ? refConc / added.getReferenceConcentration() : 1.0;
        for (CompoundKey key : aligned.getCompoundKeys()) {
            if (filter != null && !filter.passes(key)) {
                aligned.removeCompound(key);
            } else {
                Concentration concentration = aligned.getConcentration(key);
                aligned.setConcentration(key, Concentration.of(concentration.getValue() * scale, concentration.isFitted()));
            }
        }
        aligned.setReferenceConcentration(refConc);
        return aligned;
    }
}
