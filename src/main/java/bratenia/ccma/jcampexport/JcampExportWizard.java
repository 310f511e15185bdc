package bratenia.ccma.jcampexport;

import bratenia.ccma.app.AppContext;
import bratenia.ccma.common.ui.dialogs.wizard.Wizard;
import bratenia.utils.fx.FxThread;

/**
 * Defines a new Wizard for exporting processed spectra to Jcamp
 * format.
 *
 */
public final class JcampExportWizard extends Wizard {

    /**
     * Constructs the JCAMP export wizard.
     * 
     * @param appContext the application context
     */
    public JcampExportWizard(AppContext appContext) {
        // The true flag and the owner window are passed straight to the base Wizard; the model is
        // created here, so every step shares this one instance.
        super(new JcampExportModel(), "Export to JCAMP", true, appContext.getOwner());

        // Steps are added on the FX thread in this order, so choosing files always comes before
        // the summary.
        FxThread.run(() -> {
            addStep(new ChooseFilesStep(appContext, this));
            addStep(new SummaryStep(this));
        });
    }

}
