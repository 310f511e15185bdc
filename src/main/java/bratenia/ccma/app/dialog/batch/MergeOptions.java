package bratenia.ccma.app.dialog.batch;

import bratenia.ccma.core.filter.CompoundFilter;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

/**
 * What a batch wizard hands to the batch run: the action, the files, the compounds and the
 * options that action reads. A wizard creates it with the action and files and sets the rest.
 */
public class MergeOptions {

    /**
     * The batch operation to run on each file.
     */
    public enum Action {AUTO_FIT, STAR, PIN, COLOR, SCALE_CONC, CLEAR, IMPORT_PROFILE, IMPORT_PHINFO, LINEAR_FIT, SNAP_COMPOUNDS}

    /**
     * The parts of a compound's record that a clear removes.
     */
    public enum Part {STAR, PIN, COLOR, FIT}

    /**
     * The filter settings of a profile import.
     */
    public static class FilterOptions {
        private CompoundFilter compoundFilter;

        /**
         * The filter the imported compounds must pass; null lets every compound pass.
         */
        public CompoundFilter getCompoundFilter() {
            return compoundFilter;
        }

        public void setCompoundFilter(CompoundFilter compoundFilter) {
            this.compoundFilter = compoundFilter;
        }
    }

    private final Action action;
    private final Set<Path> files;
    private Set<Compound> compounds = new HashSet<>();
    private boolean selectAll;
    private boolean skipFitted;
    private Path templatePath;
    private Color color;
    private double scaleFactor = 1.0;
    private EnumSet<Part> clearParts = EnumSet.noneOf(Part.class);
    private MetaProfile referenceMetaProfile;
    private ProfileSettings referenceSettings;
    private ProfileSettings fitOptions;
    private boolean wipe;
    private boolean ignoreCompoundsAlreadyPresent;
    private MetaProfile addedMetaProfile;
    private final FilterOptions filterOptions = new FilterOptions();

    public MergeOptions(Action action, Set<Path> files) {
        this.action = action;
        this.files = files;
    }

    public Action getAction() {
        return action;
    }

    public Set<Path> getFiles() {
        return files;
    }

    /**
     * The compounds the action applies to, unless every compound of each file is selected.
     */
    public Set<Compound> getCompounds() {
        return compounds;
    }

    public void setCompounds(Set<Compound> compounds) {
        this.compounds = compounds;
    }

    /**
     * The keys of the chosen compounds, which a profile import merges.
     */
    public Set<CompoundKey> getChosenCompounds() {
        return compounds.stream().map(Compound::getKey).collect(Collectors.toSet());
    }

    /**
     * Whether the action applies to every compound of each file rather than to the chosen ones.
     */
    public boolean isSelectAll() {
        return selectAll;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    /**
     * Whether compounds already fitted or edited are left out of a fit or snap.
     */
    public boolean isSkipFitted() {
        return skipFitted;
    }

    public void setSkipFitted(boolean skipFitted) {
        this.skipFitted = skipFitted;
    }

    /**
     * The file a profile import takes its profile from.
     */
    public Path getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(Path templatePath) {
        this.templatePath = templatePath;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * The factor a concentration scaling multiplies by.
     */
    public double getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public EnumSet<Part> getClearParts() {
        return clearParts;
    }

    public void setClearParts(EnumSet<Part> clearParts) {
        this.clearParts = clearParts;
    }

    /**
     * The reference profile of an auto-fit or compound snapping, shared by every file.
     */
    public MetaProfile getReferenceMetaProfile() {
        return referenceMetaProfile;
    }

    public void setReferenceMetaProfile(MetaProfile referenceMetaProfile) {
        this.referenceMetaProfile = referenceMetaProfile;
    }

    /**
     * The spectrum the reference profile was made on.
     */
    public ProfileSettings getReferenceSettings() {
        return referenceSettings;
    }

    public void setReferenceSettings(ProfileSettings referenceSettings) {
        this.referenceSettings = referenceSettings;
    }

    /**
     * The spectrum settings a linear fit takes its fit settings from.
     */
    public ProfileSettings getFitOptions() {
        return fitOptions;
    }

    public void setFitOptions(ProfileSettings fitOptions) {
        this.fitOptions = fitOptions;
    }

    /**
     * Whether a profile import empties each file's profile before merging.
     */
    public boolean isWipe() {
        return wipe;
    }

    public void setWipe(boolean wipe) {
        this.wipe = wipe;
    }

    /**
     * Whether a profile import leaves out compounds the file's profile already has.
     */
    public boolean isIgnoreCompoundsAlreadyPresent() {
        return ignoreCompoundsAlreadyPresent;
    }

    public void setIgnoreCompoundsAlreadyPresent(boolean ignoreCompoundsAlreadyPresent) {
        this.ignoreCompoundsAlreadyPresent = ignoreCompoundsAlreadyPresent;
    }

    /**
     * A new copy of the profile to import, for each file: the merger removes compounds from the
     * profile it is given, which must not reach the files after it.
     */
    public MetaProfile getAddedMetaProfile() {
        return new MetaProfile(addedMetaProfile);
    }

    public void setAddedMetaProfile(MetaProfile addedMetaProfile) {
        this.addedMetaProfile = addedMetaProfile;
    }

    public FilterOptions getFilterOptions() {
        return filterOptions;
    }
}
