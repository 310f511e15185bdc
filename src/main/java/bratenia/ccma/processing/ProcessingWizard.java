package bratenia.ccma.processing;

import bratenia.ccma.app.AppContext;
import bratenia.ccma.common.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.model.processing.effects.BaselineEffect;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.utils.fx.FxThread;
import bratenia.utils.logging.Log;


/**
 * The processing wizard: its step chooses the baseline correction, which {@link #open} applies to
 * the open spectrum on Finish.
 */
public final class ProcessingWizard extends Wizard {

    /**
     * @param appContext the application context
     */
    public ProcessingWizard(AppContext appContext) {
        super(new ProcessingModel(), "Batch Processing", true, appContext.getOwner());
        FxThread.run(() -> addStep(new BaselineStep(appContext, this)));
    }

    /**
     * @param id a step's id
     * @return whether the model holds what the step needs: baseline settings for the baseline
     *         step
     */
    boolean isStepReady(String id) {
        return !"bcSettingsStep".equals(id)
                || ((ProcessingModel) getModel()).getBaselineSettings() != null;
    }

    /**
     * Asks for the processing on a worker thread and, on Finish, computes the chosen baseline of
     * the open spectrum and puts it into the spectrum's effect chain in place of its baseline
     * effect; without an open spectrum it only says that one must be opened first.
     *
     * @param context the application context
     */
    public static void open(AppContext context) {
        if (context.getProcessor().getProfile() == null) {
            Dialogs.showWarning(context.getMainWindow(), "Open a spectrum first (File > Open spectrum).",
                    "Batch processing", false);
            return;
        }
        context.execute(() -> {
            ProcessingModel model = (ProcessingModel) new ProcessingWizard(context).prompt();
            if (model == null) {
                return;
            }
            ProfileSettings profile = context.getProcessor().getProfile();
            String lock = ProcessingWizard.class.getName();
            try {
                context.getProcessor().lock(lock);
                BaselineEffect baseline = model.computeBaseline(profile);
                if (baseline == null) {
                    Dialogs.showWarning(context.getMainWindow(),
                            "The chosen baseline cannot be applied to this spectrum.", "Batch processing", false);
                    return;
                }
                FxThread.run(() -> {
                    profile.getEffectChain().replaceBaseline(baseline);
                    context.getProcessor().update();
                    context.getStatusBar().setMessage("Applied the "
                            + baseline.getInfo().getType() + " baseline");
                });
            } catch (RuntimeException e) {
                Log.error("Batch processing failed", e);
            } finally {
                context.getProcessor().unlock(lock);
            }
        });
    }
}
