package bratenia.ccma.app.dialog.batch;

import bratenia.ccma.common.ui.dialogs.wizard.ModelBase;
import bratenia.ccma.core.io.profile.ProfileFile;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.settings.ProfileSettings;

import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

import javafx.scene.paint.Color;

/**
 * The state of a batch wizard: the files, the compounds and the action's options, handed to the
 * batch run as {@link MergeOptions} on Finish. Used on the FX thread.
 */
final class BatchModel extends ModelBase {

    /**
     * The properties whose changes are passed to listeners.
     */
    enum Property {CHOSEN_FILES, CNX_FILES, REFERENCE}

    private Path[] chosenFiles = new Path[0];
    private Set<Path> cnxFiles = new TreeSet<>();
    private final Set<Compound> offered = new TreeSet<>();
    final Set<Compound> compounds = new TreeSet<>();
    boolean selectAll;
    boolean skipFitted;
    private ProfileFile reference;
    MergeOptions.Action action;
    Color color = Color.RED;
    double scaleFactor = 1.0;
    final EnumSet<MergeOptions.Part> clearParts = EnumSet.noneOf(MergeOptions.Part.class);
    boolean wipe;
    boolean ignorePresent;

    /**
     * @param action the action the batch run takes
     * @param offered the compounds the user chooses from
     */
    BatchModel(MergeOptions.Action action, Collection<Compound> offered) {
        this.action = action;
        this.offered.addAll(offered);
    }

    Path[] getChosenFiles() {
        return chosenFiles;
    }

    void setChosenFiles(Path[] files) {
        chosenFiles = files;
        fireChanged(Property.CHOSEN_FILES);
    }

    Set<Path> getCnxFiles() {
        return cnxFiles;
    }

    void setCnxFiles(Set<Path> files) {
        cnxFiles = files;
        fireChanged(Property.CNX_FILES);
    }

    Set<Compound> getOffered() {
        return offered;
    }

    ProfileFile getReference() {
        return reference;
    }

    /**
     * @param file the chosen reference or template file, null when none is read; a profile import
     *             offers the compounds of its profile
     */
    void setReference(ProfileFile file) {
        reference = file;
        if (action == MergeOptions.Action.IMPORT_PROFILE) {
            offered.clear();
            compounds.clear();
            if (file != null) {
                offered.addAll(file.getMetaProfile().getCompounds());
            }
        }
        fireChanged(Property.REFERENCE);
    }

    @Override
    public String describe() {
        return "   Action:     " + action + "\n   Spectra:    " + cnxFiles.size()
                + "\n   Compounds:  " + (selectAll ? "all" : compounds)
                + "\n   Reference:  " + (reference == null ? "none" : reference.getSource());
    }

    /**
     * @return the options of the batch run that the user chose
     */
    MergeOptions toOptions() {
        MergeOptions options = new MergeOptions(action, cnxFiles);
        options.setCompounds(new TreeSet<>(compounds));
        options.setSelectAll(selectAll);
        options.setSkipFitted(skipFitted);
        options.setColor(color);
        options.setScaleFactor(scaleFactor);
        options.setClearParts(clearParts.clone());
        options.setWipe(wipe);
        options.setIgnoreCompoundsAlreadyPresent(ignorePresent);
        if (reference != null) {
            ProfileSettings settings = (ProfileSettings) reference.getProfile();
            options.setTemplatePath(reference.getSource());
            options.setReferenceMetaProfile(reference.getMetaProfile());
            options.setReferenceSettings(settings);
            options.setFitOptions(settings);
            options.setAddedMetaProfile(reference.getMetaProfile());
        }
        return options;
    }
}
