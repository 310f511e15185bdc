/*
 * Runs one batch operation over a set of profile files in the background. run registers the task,
 * checks that batch processing is available, asks a wizard chosen by mode for MergeOptions, and
 * then opens a stoppable progress dialog and hands the options to processFiles. processFiles reads
 * each file and dispatches on the options' action to an apply or clear helper. It then writes the
 * changed profile back to the same path and counts the outcome for a closing summary dialog. The
 * helpers change each file's MetaProfile in place and share one fit-results map for the whole
 * batch.
 */
package bratenia.ccma.batch.task;

import bratenia.ccma.app.AppContext;
import bratenia.ccma.app.Messages;
import bratenia.ccma.app.batch.operations.edits.ColorEdit;
import bratenia.ccma.app.batch.operations.edits.ConcentrationScaling;
import bratenia.ccma.app.batch.operations.edits.PinEdit;
import bratenia.ccma.app.batch.operations.edits.StarEdit;
import bratenia.ccma.app.batch.operations.linearfit.AutoFit;
import bratenia.ccma.app.batch.operations.linearfit.CompoundSnap;
import bratenia.ccma.app.batch.operations.linearfit.FitClearing;
import bratenia.ccma.linearfit.FitSettings;
import bratenia.ccma.app.batch.operations.linearfit.LinearFit;
import bratenia.ccma.app.dialog.batch.AutoFitWizard;
import bratenia.ccma.app.dialog.batch.BatchEditWizard;
import bratenia.ccma.app.dialog.batch.BatchImportWizard;
import bratenia.ccma.app.dialog.batch.CompoundSnappingWizard;
import bratenia.ccma.app.dialog.batch.LinearFitWizard;
import bratenia.ccma.app.dialog.batch.MergeOptions;
import bratenia.ccma.application.context.ApplicationHolder;
import bratenia.ccma.core.UnavailableNotice;
import bratenia.ccma.core.images.ExclusionRegions;
import bratenia.ccma.images.MetaProfileMerger;
import bratenia.ccma.core.io.profile.ProfileFile;
import bratenia.ccma.core.io.profile.ProfileFiles;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.library.Catalogs;
import bratenia.ccma.core.model.library.CompoundCatalog;
import bratenia.ccma.core.model.library.LibraryIndex;
import bratenia.ccma.core.model.meta.CompoundRecord;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.Profile;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.dialogs.progress.ProgressDialog;
import bratenia.ccma.common.ui.util.LayoutSpacing;
import bratenia.ccma.core.measure.Concentration;
import bratenia.utils.concurrent.CancellableTask;
import bratenia.utils.fx.FxThread;
import bratenia.utils.general.Utils;
import bratenia.utils.logging.Log;
import bratenia.utils.progress.ProgressCounter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * Background task that applies one batch operation, chosen by mode, to a set of profile files.
 */
public class BatchRunner extends CancellableTask {

    /**
     * Supplies the window, task registry and other shared services used by every dialog and by the
     * task registration.
     */
    private final AppContext context;
    // 1 auto-fit, 2 edit, 3 profile import, 4 linear fit, 5 compound snapping, 6 pH import
    int mode;
    /**
     * A null context is rejected here, but mode is stored unchecked, so a value with no matching
     * case keeps the defaults of every mode switch below.
     */
    public BatchRunner(AppContext context, int mode){
        super(false, false);
        Preconditions.checkNotNull(context);
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void run() {
        super.run();

        // Starting from NONE lets the finally block call close even when no dialog was ever
        // shown.
        ProgressDialog progress = ProgressDialog.NONE;
        try {
            // The task registers under its class name and the finally block unregisters the same
            // name, so the pair stays balanced on every exit, including the early return on
            // cancellation.
            context.getTaskRegistry().register(getClass().getName());
            MergeOptions batchOptions = null;


            // batch processing is not available: notify the user and cancel
            if(!ApplicationHolder.getInstance().isBatchAvailable()) {
                UnavailableNotice.show(context.getWindow());
                setCancelled(true);
            }

            // continue?
            if(isCancelled()) {
                return;
            }


            // determine options
            TreeSet<Integer> analytes = new TreeSet<>(Collections2.transform(LibraryIndex.entries(), (LibraryIndex.Entry entry) -> entry.key));
            // Each mode opens its own wizard; a null result from the wizard, or a mode with no
            // case here such as 0 or 6, leaves batchOptions null, so no file is processed.
            switch(mode){
                case 0: break;
                case 1:
                    batchOptions = new AutoFitWizard(context, analytes).prompt();
                    break;
                case 2:
                    batchOptions = new BatchEditWizard(context, analytes).promptOptions();
                    break;
                case 3:
                    batchOptions = new BatchImportWizard(context).prompt();
                    break;
                case 4:
                    batchOptions = new LinearFitWizard(context, analytes).prompt();
                    break;
                case 5:
                    batchOptions = new CompoundSnappingWizard(context, analytes).prompt();
                    break;
            }

            // process files
            if (batchOptions != null) {
                String message = "";
                switch(mode){
                    case 0: break;
                    case 1: message = Messages.batchAutoFitDelayDialogText$; break;
                    case 2: message = Messages.batchEditDelayDialogText$; break;
                    case 3: message = Messages.batchImportDialogText$; break;
                    case 4: message = Messages.batchLinearFitDelayDialogText$; break;
                    case 5: message = Messages.batchCompoundSnappingDelayDialogText$; break;
                    case 6: message = Messages.batchpHImportDelayDialogText$; break;
                }
                // The first dialog text is the singular form of the mode's message; processFiles
                // switches to the plural form with counts once a batch has more than one file.
                progress = ProgressDialog.show(Messages.singular(message), context.getWindow(), ProgressDialog.ButtonType.STOP, true);
                processFiles(batchOptions, progress);
                progress.close();
            }

        } finally {
            // Closing again here covers an exception from processFiles; when no dialog was ever
            // shown this closes NONE.
            progress.close();
            context.getTaskRegistry().unregister(getClass().getName());
        }
    }

    /**
     * Handles every selected file in turn by reading it, applying the chosen action, writing it
     * back and counting the outcome, and then shows a summary. Each file's outcome is the success
     * flag, which an invalid path, a failed read, a failed linear fit or a failed write turns
     * false.
     */
    private void processFiles(MergeOptions batchOptions, ProgressDialog progress) {
        Preconditions.checkNotNull(batchOptions);
        Preconditions.checkNotNull(progress);

        Path templateFilename = batchOptions.getTemplatePath();
        Set<Path> filenames = batchOptions.getFiles();
        // The counter's total is the file count, and it advances once for each file that gets past
        // the cancellation check, whatever the outcome.
        ProgressCounter progressTracker = new ProgressCounter(progress.getProgress(), filenames.size());
        Set<Path> failures = new HashSet<>();
        int succeeded = 0;
        int failed = 0;
        // This raw map is shared by all files of the batch, and the fit and snap helpers receive
        // it through their settings objects.
        Map fitResultsMap = new HashMap<>();
        long startTime = System.currentTimeMillis();

        ProfileFile profileTemplate = null;

        // For profile import the template path is read and its profile loaded before the loop
        // starts.
        if (batchOptions.getAction() == MergeOptions.Action.IMPORT_PROFILE) {
            profileTemplate = ProfileFiles.read(templateFilename);
            profileTemplate.getProfile().ensureLoaded();
        }

        if (batchOptions.getAction() == MergeOptions.Action.IMPORT_PHINFO){
            Log.info("user has choosen "+batchOptions.getTemplatePath().toString());
        }



        /**
         * Start applying changes to input profile.
         */
        int progressCount = 0;
        for (Path path : filenames) {
            progressCount++;

            // On the third of ten files, for example, the plural text is formatted with 3 and 10;
            // a single-file batch keeps the singular message set in run.
            if (filenames.size() > 1) {
                String message = "";
                switch(mode){
                    case 0: break;
                    case 1: message = Messages.batchAutoFitDelayDialogText$; break;
                    case 2: message = Messages.batchEditDelayDialogText$; break;
                    case 3: message = Messages.batchImportDialogText$; break;
                    case 4: message = Messages.batchLinearFitDelayDialogText$; break;
                    case 5: message = Messages.batchCompoundSnappingDelayDialogText$; break;
                    case 6: message = Messages.batchpHImportDelayDialogText$; break;
                }

                progress.setMessage(Messages.printf(Messages.plural(message), progressCount, filenames.size()));
            }

            // An invalid path makes success false, and the && then skips the read; a null read
            // also gives false. On success profileTemplate holds the ProfileFile of the current
            // path, which the switch and the write use.
            boolean success = Utils.isValidFile(path);
            success &= success && (profileTemplate = ProfileFiles.read(path)) != null;

            if (success) {
                Log.info(" ... processing "+path.toString());

                Profile profile = profileTemplate.getProfile();
                // Prepares the library for this profile's key with the dialog's cancel token
                // before any action uses it.
                LibraryIndex.prepare(profile.getLibraryKey(), progress.getCancelToken(), null);

                // Every action except import changes the file's MetaProfile in place. Import
                // instead replaces profileTemplate with a new ProfileFile built from the merged
                // meta profile, so the write below stores the merge result.
                switch (batchOptions.getAction()) {
                    case AUTO_FIT:
                        applyAutoFit(profileTemplate.getMetaProfile(), profile, batchOptions, progress, fitResultsMap);
                        break;

                    case STAR:
                        applyStar(profileTemplate.getMetaProfile(), batchOptions, false);
                        break;

                    case PIN:
                        applyPin(profileTemplate.getMetaProfile(), batchOptions, false);
                        break;

                    case COLOR:
                        applyColor(profileTemplate.getMetaProfile(), batchOptions, false);
                        break;

                    case SCALE_CONC:
                        applyScaleConcentration(profileTemplate.getMetaProfile(), batchOptions);
                        break;

                    case CLEAR:
                        clearSelection(profileTemplate.getMetaProfile(), batchOptions);
                        break;

                    case IMPORT_PROFILE:
                        ProfileSettings profileSettings = new ProfileSettings(profile);
                        MetaProfile metaProfile = profileTemplate.getMetaProfile();
                        profileSettings.configure(false, true);
                        // The merge combines the batch options with this file's current meta
                        // profile under the freshly configured settings.
                        MetaProfile targetMetaProfile = MetaProfileMerger.mergeMetaProfiles(batchOptions, metaProfile, profileSettings);
                        profileTemplate = new ProfileFile(profileTemplate.getSource(), profileSettings, targetMetaProfile);
                        break;

                    case LINEAR_FIT:

                        // The linear fit is the only action whose result can mark a file as
                        // failed.
                        success = applyLinearFit(profileTemplate.getMetaProfile(), profile, batchOptions, progress, fitResultsMap);
                        break;

                    case SNAP_COMPOUNDS:
                        applySnapCompounds(profileTemplate.getMetaProfile(), profile, batchOptions, progress, fitResultsMap);
                        break;
                }
            }


            // Cancellation is checked before the write, so the file in progress when Stop was
            // pressed is neither written nor counted, and the loop ends.
            if (progress.getCancelToken().isCancelled()) {
                setCancelled(true);
                break;
            }
            if (success) {
                // The profile is written back to the path it was read from, and a failed write
                // counts the file as failed.
                success = ProfileFiles.write(path, profileTemplate);
            }

            progressTracker.increment();

            if (!success) {
                failures.add(path);
                failed++;
            } else {
                succeeded++;
            }
        } //end foreach filename

        /**
         * Compile batch results.
         */
        long endTime = System.currentTimeMillis();
        Log.info("Execution time in milliseconds: " + (endTime - startTime));
        // After the loop, failed is recomputed as the files that were never counted, such as those
        // left after cancellation: 10 files with 4 succeeded and 2 failed give 4 skipped. The
        // files that did fail are reported through the failures set instead.
        int notsucceeded = failed;
        int total = batchOptions.getFiles().size();
        failed = total - succeeded - notsucceeded;
        String message = "";

        switch(mode) {
            case 0: break;
            case 1:
                message = Messages.batchAutoFitFinishedDialogCompletedText$;
                break;
            case 2:
                message = Messages.batchEditFinishedDialogCompletedText$;
                break;
            case 3: message = Messages.batchImportProfileFinishedDialogCompletedText$;
                break;
            case 4: message = Messages.batchLinearFitFinishedDialogCompletedText$;
                break;
            case 5: message = Messages.batchCompoundSnapFinishedDialogCompletedText$;
                break;
            case 6: message = Messages.batchpHImportFinishedDialogCompletedText$;
                break;

        }
        // One success uses the singular text and more than one uses the plural text formatted with
        // succeeded and total, such as 7 of 10; with no successes the message starts empty.
        if (succeeded == 1) {
            message = Messages.singular(message);
        } else if (succeeded > 1) {
            message = Messages.printf(Messages.plural(message), succeeded, total);
        } else {
            message = "";
        }
        if (failed > 0) {
            // The skipped line is placed on a new line only when a success line comes before it,
            // and it is pluralized when more than one file was skipped.
            message += (succeeded > 0 ? "\n" : "") + Messages.printf(Messages.pluralize(Messages.batchEditFinishedDialogSkippedText$, failed > 1), failed);
        }
        if (!failures.isEmpty()) {
            message += (!message.isEmpty() ? "\n\n" : "") + Messages.batchEditFinishedDialogFailedText$;
            Font font = Font.font(LayoutSpacing.FONT_SIZE);
            int errorCount = 0;
            // Two paths are listed unless there are exactly three failures, in which case the
            // break never runs and all three appear. With 1 or 2 failures all are listed, and with
            // 5 failures two are listed plus a line for 3 more. Each path is ellipsized to 350 at
            // the layout font size.
            for (Path path : failures) {
                errorCount++;
                message += "\n   " + Utils.ellipsize(path.toString(), 350.0, font) + "   ";
                if (errorCount >= 2 && failures.size() != 3) {
                    break;
                }
            }
            if (failures.size() > errorCount) {
                message += "\n   " + Messages.printf(Messages.batchEditFinishedDialogFailedMoreText$, (failures.size() - errorCount));
            }
        }
        progress.close();

        String dialogTitletext = "";
        switch(mode){
            case 0: break;
            case 1: dialogTitletext = Messages.batchAutoFitFinishedDialogTitle$; break;
            case 2: dialogTitletext = Messages.batchEditFinishedDialogTitle$; break;
            case 3: dialogTitletext = Messages.batchProfileImportFinishedDialogTitle$; break;
            case 4: dialogTitletext = Messages.batchLinearFitFinishedDialogTitle$; break;
            case 5: dialogTitletext = Messages.batchCompoundSnappingFinishedDialogTitle$; break;
            case 6: dialogTitletext = Messages.batchpHimportFinishedDialogTitle$; break;
        }
        // Any failed file turns the summary into a warning; otherwise it is shown as information.
        Dialogs.showMessage(context.getWindow(), message,
                dialogTitletext,
                failures.isEmpty() ? Dialogs.INFORMATION : Dialogs.WARNING, true);

    }


    /**
     * Auto-fits the selected compounds of one file. The option compounds' names are added to the
     * meta profile first, and the targets are chosen on the FX thread. The targets are cleared in
     * a copy that goes to AutoFit together with the options' reference meta profile and settings,
     * and the original meta profile is passed as the fit's last argument.
     */
    private void applyAutoFit(MetaProfile metaProfile, Profile profile, MergeOptions batchOptions, ProgressDialog progress, Map fitResultsMap) {
        Preconditions.checkNotNull(metaProfile);
        Preconditions.checkNotNull(batchOptions);
        Preconditions.checkNotNull(profile);

        metaProfile.addCompoundNames(Collections2.transform(batchOptions.getCompounds(), Compound::getName));

        /**
         * Determine the target set, preferring catalog entries of the same name.
         */
        Set<Compound> targets = new HashSet<>();
        FxThread.runAndWait(() -> {
            CompoundCatalog catalog = Catalogs.getCatalog();
            // Without select all, each chosen compound is replaced by the catalog entry of the
            // same name when one exists. With skip-fitted set, compounds already fitted or edited
            // in this profile are dropped. Select all takes every compound of the profile, with no
            // such filter.
            if(!batchOptions.isSelectAll()) {
                for (Compound targetToFit : batchOptions.getCompounds()) {
                    Compound fromCatalog = catalog.find(targetToFit.getName());
                    targetToFit = fromCatalog != null ? fromCatalog : targetToFit;

                    // Because targetToFit was just reassigned, the fitted-or-edited check looks at
                    // the catalog entry whenever one was found.
                    boolean recorded = metaProfile.isFitted(targetToFit) || metaProfile.isEdited(targetToFit);
                    boolean canAdd = !batchOptions.isSkipFitted() || !recorded;
                    if(canAdd) {
                        targets.add(targetToFit);
                    }
                }
            } else {
                targets.addAll(metaProfile.getCompounds());
            }
        });

        ProfileSettings profileSettings = new ProfileSettings(profile);
        profileSettings.configure(false, true);

        // Only the copy has the targets cleared, so the fit gets a view of the profile without
        // their earlier results while the original keeps them.
        MetaProfile targetClearedMetaProfile = new MetaProfile(metaProfile);
        for(Compound target : targets) {
            targetClearedMetaProfile.clearCompound(target);
        }

        MetaProfile referenceMetaProfile = batchOptions.getReferenceMetaProfile();
        ProfileSettings referenceSettings = batchOptions.getReferenceSettings();

        if (!targets.isEmpty()) {
            AutoFit.fit(targets, profileSettings, new AutoFit.Settings(null, progress.getCancelToken(), fitResultsMap, null, null, targetClearedMetaProfile, referenceMetaProfile, referenceSettings), metaProfile);
        }
    }

    /**
     * Linear-fits the selected compounds, with the selection rules reversed from auto-fit's.
     * Select all walks the profile's compounds, swaps in catalog entries and honours skip-fitted.
     * An explicit choice is instead intersected with the profile's compounds using Compound
     * equality. The returned flag is true on every path shown.
     */
    private boolean applyLinearFit(MetaProfile metaProfile, Profile profile, MergeOptions batchOptions, ProgressDialog progress, Map fitResultsMap) {
        Preconditions.checkNotNull(metaProfile);
        Preconditions.checkNotNull(batchOptions);
        Preconditions.checkNotNull(profile);


        boolean success = true;
        metaProfile.addCompoundNames(Collections2.transform(batchOptions.getCompounds(), Compound::getName));

        /**
         * Determine the target set, preferring catalog entries of the same name.
         */
        Set<Compound> targets = new HashSet<>();
        FxThread.runAndWait(() -> {
            CompoundCatalog catalog = Catalogs.getCatalog();

            if (batchOptions.isSelectAll()) {

                for (Compound targetToFit : metaProfile.getCompounds()) {
                    Compound fromCatalog = catalog.find(targetToFit.getName());
                    Compound target = fromCatalog != null ? fromCatalog : targetToFit;

                    // The fitted-or-edited check uses the profile's own compound, not the catalog
                    // entry that may replace it.
                    boolean recorded = metaProfile.isFitted(targetToFit) || metaProfile.isEdited(targetToFit);
                    boolean canAdd = !batchOptions.isSkipFitted() || !recorded;
                    if(canAdd) {
                        targets.add(target);
                    }
                }
            } else {
                targets.addAll(batchOptions.getCompounds());
                // retainAll drops chosen compounds that this profile lacks, so a file that has
                // none of them only logs that there is nothing to fit.
                targets.retainAll(metaProfile.getCompounds());
            }
        });

        ProfileSettings profileSettings = new ProfileSettings(profile);
        profileSettings.configure(false, true);

        MetaProfile targetClearedMetaProfile = new MetaProfile(metaProfile);
        for (Compound target : targets) {
            targetClearedMetaProfile.clearCompound(target);
        }

        if (!targets.isEmpty()) {
            // The reference meta profile and settings are copies of this file's state taken before
            // the fit, whereas auto-fit takes them from the options.
            MetaProfile referenceMetaProfile = new MetaProfile(metaProfile);
            ProfileSettings referenceSettings = new ProfileSettings(profileSettings);

            // The fit settings come from the options' fit options, and this file's exclusion
            // regions are then added to them.
            FitSettings fitSettings = FitSettings.fromProfile(batchOptions.getFitOptions());

            fitSettings.addAllExclusionRegions(ExclusionRegions.fromSettings(profileSettings));
            LinearFit.fit(targets, profileSettings, new AutoFit.Settings(null, progress.getCancelToken(), fitResultsMap, null, null, targetClearedMetaProfile, referenceMetaProfile, referenceSettings), metaProfile, fitSettings);

        } else {
            Log.info("----- no compounds to fit ------------");
        }
        return success;
    }

    /**
     * Snaps the selected compounds with CompoundSnap, choosing targets the same way as auto-fit.
     * Unlike the two fit helpers, it does not configure the profile settings, and it passes only
     * the options' reference meta profile, with no reference settings.
     */
    private void applySnapCompounds(MetaProfile metaProfile, Profile profile, MergeOptions batchOptions, ProgressDialog progress, Map fitResultsMap) {
        Preconditions.checkNotNull(metaProfile);
        Preconditions.checkNotNull(batchOptions);
        Preconditions.checkNotNull(profile);

        metaProfile.addCompoundNames(Collections2.transform(batchOptions.getCompounds(), Compound::getName));

        /**
         * Determine the target set, preferring catalog entries of the same name.
         */
        Set<Compound> targets = new HashSet<>();
        FxThread.runAndWait(() -> {
            if(!batchOptions.isSelectAll()) {
                CompoundCatalog catalog = Catalogs.getCatalog();
                for (Compound targetToFit : batchOptions.getCompounds()) {
                    Compound fromCatalog = catalog.find(targetToFit.getName());
                    Compound target = fromCatalog != null ? fromCatalog : targetToFit;

                    // The skip-fitted check looks at the compound taken from the options, while
                    // the compound added may be the catalog entry.
                    boolean recorded = metaProfile.isFitted(targetToFit) || metaProfile.isEdited(targetToFit);
                    boolean canAdd = !batchOptions.isSkipFitted() || !recorded;
                    if(canAdd) {
                        targets.add(target);
                    }
                }
            } else {
                targets.addAll(metaProfile.getCompounds());
            }
        });

        ProfileSettings profileSettings = new ProfileSettings(profile);

        MetaProfile targetClearedMetaProfile = new MetaProfile(metaProfile);
        for (Compound target : targets) {
            targetClearedMetaProfile.clearCompound(target);
        }

        MetaProfile referenceMetaProfile = batchOptions.getReferenceMetaProfile();


        if (!targets.isEmpty()) {
            CompoundSnap.snap(targets, profileSettings, new CompoundSnap.Settings(null, progress.getCancelToken(), fitResultsMap, null, null, targetClearedMetaProfile, referenceMetaProfile), metaProfile);
        }
    }

    /**
     * Copies each record in the map into the meta profile under its compound; the star, pin and
     * color edits return such maps. The unchecked casts require Compound keys and CompoundRecord
     * values.
     */
    private void applyFitResults(MetaProfile metaProfile, Map fitResultsMap) {
        Preconditions.checkNotNull(metaProfile);
        Preconditions.checkNotNull(fitResultsMap);

        for (Compound compound : (Set<Compound>) fitResultsMap.keySet()) {
            metaProfile.setRecord(compound, (CompoundRecord) fitResultsMap.get(compound));
        }
    }

    /**
     * Sets the star on the selected compounds, or removes it when clearing, because the edit
     * receives !isClearing; the returned records are written back through applyFitResults.
     */
    private void applyStar(MetaProfile metaProfile, MergeOptions batchOptions, boolean isClearing) {
        Preconditions.checkNotNull(metaProfile);
        Preconditions.checkNotNull(batchOptions);

        Set<Compound> targets = collectSelection(metaProfile, batchOptions);
        applyFitResults(metaProfile, StarEdit.apply(metaProfile, targets, !isClearing));
    }

    /**
     * Follows the same pattern as applyStar, but for the pin flag.
     */
    private void applyPin(MetaProfile metaProfile, MergeOptions batchOptions, boolean isClearing) {
        Preconditions.checkNotNull(metaProfile);
        Preconditions.checkNotNull(batchOptions);

        Set<Compound> targets = collectSelection(metaProfile, batchOptions);
        applyFitResults(metaProfile, PinEdit.apply(metaProfile, targets, !isClearing));
    }

    private void applyColor(MetaProfile metaProfile, MergeOptions batchOptions, boolean isClearing) {
        Preconditions.checkNotNull(metaProfile);
        Preconditions.checkNotNull(batchOptions);

        Set<Compound> targets = collectSelection(metaProfile, batchOptions);
        // When clearing, the edit receives a null color; otherwise the options must supply a
        // color, or checkState throws IllegalStateException.
        Color color = isClearing ? null : batchOptions.getColor();
        Preconditions.checkState(isClearing || color != null);

        applyFitResults(metaProfile, ColorEdit.apply(metaProfile, targets, color));
    }

    private void applyScaleConcentration(MetaProfile metaProfile, MergeOptions batchOptions) {
        Set<Compound> targets = collectSelection(metaProfile, batchOptions);
        Preconditions.checkNotNull(metaProfile);
        Preconditions.checkNotNull(batchOptions);

        // Scales the selected compounds by the options' factor and stores each returned
        // concentration; compounds missing from the returned map keep their value.
        Map<Compound, Concentration> scaledConcentrations = ConcentrationScaling.apply(metaProfile, targets, batchOptions.getScaleFactor());
        for(Compound target : scaledConcentrations.keySet()) {
            metaProfile.setConcentration(target, scaledConcentrations.get(target));
        }
    }

    private void clearSelection(MetaProfile metaProfile, MergeOptions batchOptions) {
        EnumSet<MergeOptions.Part> parts = batchOptions.getClearParts();
        Set<Compound> targets = collectSelection(metaProfile, batchOptions);
        // Any action other than CLEAR makes checkArgument throw IllegalArgumentException.
        Preconditions.checkArgument(batchOptions.getAction() == MergeOptions.Action.CLEAR);
        Preconditions.checkNotNull(metaProfile);
        Preconditions.checkNotNull(batchOptions);

        // When every part is selected, each target is cleared whole with clearCompound. Otherwise
        // each chosen part is cleared separately, and the star, pin and color helpers collect the
        // selection again themselves.
        if (EnumSet.allOf(MergeOptions.Part.class).equals(parts)) {
            for(Compound target : targets) {
                metaProfile.clearCompound(target);
            }
        } else {
            if (parts.contains(MergeOptions.Part.STAR)) {
                applyStar(metaProfile, batchOptions, true);
            }

            if (parts.contains(MergeOptions.Part.PIN)) {
                applyPin(metaProfile, batchOptions, true);
            }

            if (parts.contains(MergeOptions.Part.COLOR)) {
                applyColor(metaProfile, batchOptions, true);
            }

            if (parts.contains(MergeOptions.Part.FIT)) {
                FitClearing.clearFits(metaProfile, targets);
            }
        }
    }

    /**
     * Resolves which compounds the options select within a meta profile. Select all returns the
     * profile's own set. Otherwise each chosen compound is mapped to the profile's entry of the
     * same name, or kept as given when the profile has none, so the result can hold compounds the
     * profile lacks.
     */
    private Set<Compound> collectSelection(MetaProfile metaProfile, MergeOptions batchOptions) {
        boolean selectAll = batchOptions.isSelectAll();
        // Map metaprofile records by name.
        Set<Compound> targets = metaProfile.getCompounds();
        if(selectAll){
            targets = metaProfile.getCompounds();
        } else {
            // If two profile compounds share a name, the one seen later in iteration wins.
            Map<String, Compound> lookupMap = new HashMap<>();
            for (Compound t : targets) {
                lookupMap.put(t.getName(), t);
            }

            // A TreeSet with no comparator orders the result by natural ordering, so Compound must
            // be Comparable, or the first add throws ClassCastException.
            targets = new TreeSet<>();
            for (Compound proxy : batchOptions.getCompounds()) {
                // Prefer the profile's own entry for a compound of the same name.
                if (lookupMap.containsKey(proxy.getName())) {
                    targets.add(lookupMap.get(proxy.getName()));
                } else {
                    targets.add(proxy);
                }
            }
        }
        return targets;
    }
}
