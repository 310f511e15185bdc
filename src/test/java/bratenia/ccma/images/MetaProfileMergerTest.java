/*
 * Runs MetaProfileMerger.mergeMetaProfiles with options set up for a profile import, merging
 * compounds of a template profile into another file's profile. Both profiles are read from .cnx
 * files written by the Spectra helper. The same options object is changed between calls to try a
 * plain merge, ignoring compounds already present, and wiping with a compound filter. The last
 * asserts show that the inputs are left as they were.
 */
package bratenia.ccma.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.app.dialog.batch.MergeOptions;
import bratenia.ccma.core.filter.CompoundFilter;
import bratenia.ccma.core.io.profile.ProfileFile;
import bratenia.ccma.core.io.profile.ProfileFiles;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.library.Catalogs;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.testutil.Spectra;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The profile import's merge, called as the batch run calls it, on profiles read from .cnx files.
 */
class MetaProfileMergerTest {
    static final CompoundKey ALANINE = Spectra.key("Alanine"), LACTATE = Spectra.key("Lactate"),
            ETHANOL = Spectra.key("Ethanol"), CITRATE = Spectra.key("Citrate");

    @TempDir
    Path dir;

    static double conc(MetaProfile mp, CompoundKey key) {
        return mp.getConcentration(key).getValue();
    }

    @Test
    void mergeBringsTheChosenCompoundsToThisSpectrum() {
        ProfileFile template = ProfileFiles.read(Spectra.write(dir.resolve("t.cnx"), 4000,
                Spectra.profile(Map.of("Ethanol", 2.0, "Citrate", 1.0, "Alanine", 9.0))));
        ProfileFile file = ProfileFiles.read(Spectra.write(dir.resolve("a.cnx"), 4000,
                Spectra.profile(Map.of("Alanine", 0.5, "Lactate", 1.0))));
        MetaProfile added = template.getMetaProfile();
        // The added profile is given the template's reference concentration; this spectrum's
        // reference is set to concentration 2.0 below.
        added.setReferenceConcentration(((ProfileSettings) template.getProfile()).getReference().getConcentration());
        ProfileSettings settings = new ProfileSettings(file.getProfile());
        settings.setReference(new ProfileSettings.Reference(4000, 2.0, 600));
        settings.configure(false, true);
        MetaProfile current = file.getMetaProfile();

        MergeOptions options = new MergeOptions(MergeOptions.Action.IMPORT_PROFILE, Set.of(dir.resolve("a.cnx")));
        options.setCompounds(Set.of(Catalogs.getCatalog().find("Ethanol"), Catalogs.getCatalog().find("Alanine")));
        options.setAddedMetaProfile(added);
        MetaProfile merged = MetaProfileMerger.mergeMetaProfiles(options, current, settings);
        // The chosen compounds arrive doubled: ethanol goes from 2 to 4, and alanine from 9 to 18,
        // overwriting 0.5. Citrate, not chosen, stays out, and lactate, already present, keeps
        // 1.0.
        assertEquals(Set.of(ALANINE, ETHANOL, LACTATE), merged.getCompoundKeys());
        assertEquals(4.0, conc(merged, ETHANOL));
        assertEquals(18.0, conc(merged, ALANINE));
        assertEquals(1.0, conc(merged, LACTATE));

        options.setIgnoreCompoundsAlreadyPresent(true);
        merged = MetaProfileMerger.mergeMetaProfiles(options, current, settings);
        // Alanine, already present, now keeps 0.5, while ethanol still arrives as 4.0.
        assertEquals(0.5, conc(merged, ALANINE));
        assertEquals(4.0, conc(merged, ETHANOL));

        options.setIgnoreCompoundsAlreadyPresent(false);
        options.setWipe(true);
        options.getFilterOptions().setCompoundFilter(new CompoundFilter(Set.of(ETHANOL)));
        merged = MetaProfileMerger.mergeMetaProfiles(options, current, settings);
        // Wiping drops lactate and the filter drops ethanol, leaving only alanine at 18.
        assertEquals(Set.of(ALANINE), merged.getCompoundKeys());
        assertEquals(18.0, conc(merged, ALANINE));
        options.setIgnoreCompoundsAlreadyPresent(true);
        // Ignoring present compounds still leaves only alanine after the wipe.
        assertEquals(Set.of(ALANINE), MetaProfileMerger.mergeMetaProfiles(options, current, settings).getCompoundKeys());

        // None of the merges changed the current profile, the added profile or the settings'
        // compound filter.
        assertEquals(Set.of(ALANINE, LACTATE), current.getCompoundKeys());
        assertEquals(0.5, conc(current, ALANINE));
        assertEquals(3, added.getElementCount());
        assertNull(settings.getCompoundFilter());
    }
}
