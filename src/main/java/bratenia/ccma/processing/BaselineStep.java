/*
 * Lets the user pick a baseline correction method in a processing wizard step and keeps the
 * ProcessingModel's baseline settings in step with that pick. The method combo and the spline
 * options menu hold the UI state, and buildSettings turns their current values into a
 * BaselineCorrection.Settings. Each method change or settings-map change pushes a freshly built
 * Settings into the model. When the model's auto options include AUTO_BASELINE, refresh goes the
 * other way and copies the model's settings into the combo and the menu. Handlers are attached in
 * the constructor and detached in onLeave.
 */
package bratenia.ccma.processing;

import bratenia.ccma.app.AppContext;
import bratenia.ccma.app.Strings;
import bratenia.ccma.application.context.ApplicationHolder;
import bratenia.ccma.application.prefs.AppPreferences;
import bratenia.ccma.images.ImageUtils;
import bratenia.ccma.core.util.baseline.BaselineCorrection;
import bratenia.ccma.common.model.events.ProcessingListener;
import bratenia.ccma.core.model.processing.baseline.SplineDefaults;
import bratenia.ccma.core.ui.controls.AppButton;
import bratenia.ccma.core.ui.widgets.cells.SplineTypeCell;
import bratenia.ccma.ui.spline.SplineOptionsMenu;
import bratenia.ccma.common.ui.util.LayoutSpacing;
import bratenia.utils.fx.FxThread;
import bratenia.utils.logging.Log;

import java.util.EnumSet;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The step for choosing a baseline correction method and configuring its
 * parameters for the Processor Wizard.
 */
final class BaselineStep extends BaseProcessingStep {
    private final ComboBox methodCombo;
    private final Button settingsButton;
    /**
     * Follows methodCombo's value, and its settings map supplies the parameters for the spline
     * methods.
     */
    private final SplineOptionsMenu settingsMenu;
    /**
     * Both listeners are kept in fields so unregisterListeners can remove these exact instances.
     */
    private ProcessingListener autoSplineListener;
    private InvalidationListener settingsObserver;
    private final AppContext context;

    /**
     * Concrete constructor.
     *
     * @param appContext the application context
     * @param processingWizard the containing Wizard
     */
    BaselineStep(AppContext appContext, ProcessingWizard processingWizard) {
        super("bcSettingsStep", processingWizard, Strings.batchProcessWizBcSummary$);
        this.context = appContext;

        // The last-baseline method is only offered in vendor mode
        final boolean vendorMode = ApplicationHolder.getInstance().isVendorMode()
                && System.getProperty("user.name").compareTo("asmith") != 0;
        // When vendorMode is true the combo offers every SplineType except NONE; otherwise
        // LAST_BASELINE is left out as well.
        if (vendorMode) {
            methodCombo = new ComboBox(
                    FXCollections.observableArrayList(
                            EnumSet.complementOf(EnumSet.of(BaselineCorrection.SplineType.NONE))));
        } else {
            methodCombo = new ComboBox(
                    FXCollections.observableArrayList(
                            EnumSet.complementOf(EnumSet.of(BaselineCorrection.SplineType.NONE,
                                    BaselineCorrection.SplineType.LAST_BASELINE))));
        }
        settingsButton = new AppButton("",
                ImageUtils.createImageView("/graphics/icons/processor/16x16/effect.settings.png"));
        // The menu is handed the combo's value property, so it has to be built after methodCombo.
        settingsMenu = new SplineOptionsMenu(methodCombo.valueProperty());
        // buildSettings switches on this value, and a switch on a null enum throws
        // NullPointerException, so a method must be chosen before the model is seeded below.
        methodCombo.setValue(BaselineCorrection.SplineType.CMX_SPLINE);

        // Start with the default number of breakpoint windows
        settingsMenu.getSettings().put("spline.num.bp.windows", SplineDefaults.DEFAULT_NUM_BP_WINDOWS);
        ((ProcessingModel) getWizard().getModel()).setBaselineSettings(buildSettings());
        // The model is seeded by hand above because the combo action and settingsObserver are
        // attached only in registerListeners, after the default breakpoint count is put.
        buildLayout();
        registerListeners();
        refresh();
    }

    @Override
    protected void onLeave() {
        // The base class drops its PROCESSING_STEPS listener; unregisterListeners then removes the
        // handlers this class added.
        super.onLeave();
        unregisterListeners();
    }

    private void buildLayout() {
        methodCombo.setCellFactory((listView) -> new SplineTypeCell());
        methodCombo.setButtonCell(new SplineTypeCell());

        // The settings button is only enabled for spline methods while the
        // breakpoints menu is hidden.
        settingsButton.disableProperty().bind(new ObjectBinding() {

            {
                // Binding both properties makes the disabled state recompute whenever the menu
                // opens or closes or the method changes.
                super.bind(settingsMenu.showingProperty(), methodCombo.valueProperty());
            }

            // Disabled unless the method is one of the three spline types with the menu hidden;
            // e.g. WHITTAKER_SPLINE with the menu hidden gives false (enabled), while LINEAR gives
            // true.
            protected Boolean computeDisabled() {
                BaselineCorrection.SplineType method = (BaselineCorrection.SplineType) methodCombo.getValue();
                return !EnumSet.of(BaselineCorrection.SplineType.CMX_SPLINE, BaselineCorrection.SplineType.WHITTAKER_SPLINE, BaselineCorrection.SplineType.BXR_SPLINE).contains(method)
                        || settingsMenu.isShowing();
            }

            @Override
            protected Object computeValue() {
                return computeDisabled();
            }
        });

        // Use the computed minimum width
        settingsButton.setMinWidth(Region.USE_COMPUTED_SIZE);
        Label promptLabel = new Label(Strings.batchProcessWizBcDescription$);
        HBox controlPanel = new HBox(LayoutSpacing.scaled(0.25),
                methodCombo,
                settingsButton);
        // A USE_PREF_SIZE maximum keeps each panel at its preferred size.
        controlPanel.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        VBox vPanel = new VBox(LayoutSpacing.scaled(2.0), promptLabel, controlPanel);
        vPanel.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        vPanel.setAlignment(Pos.TOP_CENTER);
        getChildren().add(vPanel);
        refresh();
    }

    /**
     * Builds settings for the combo's current method: LINEAR carries no parameters, the three
     * spline types take the menu's spline settings, and LAST_BASELINE reads what is stored in
     * preferences.
     */
    private BaselineCorrection.Settings buildSettings() {
        BaselineCorrection.Settings baselineSettings;
        switch ((BaselineCorrection.SplineType) methodCombo.getValue()) {
            case LINEAR:
                baselineSettings = new BaselineCorrection.Settings((BaselineCorrection.SplineType) methodCombo.getValue());
                break;
            case CMX_SPLINE:
            case WHITTAKER_SPLINE:
            case BXR_SPLINE:
                baselineSettings = new BaselineCorrection.Settings((BaselineCorrection.SplineType) methodCombo.getValue(),
                        settingsMenu.getSplineSettings());
                break;
            case LAST_BASELINE:
                baselineSettings = loadStoredSettings();
                break;
            // NONE and any other type not listed above end here.
            default:
                throw new IllegalStateException();
        }
        return baselineSettings;
    }

    private void registerListeners() {
        ProcessingModel model = (ProcessingModel) getWizard().getModel();

        // Refresh when the model's automatic spline correction changes
        autoSplineListener = changedModel -> refresh();
        model.addListener(autoSplineListener, ProcessingModel.Property.AUTO_SPLINE_BC);

        // The settings button toggles the breakpoints menu; the other
        // controls update the model.
        settingsButton.setOnAction((event) -> {
            // The same button opens and closes the menu; the menu opens below the button with no
            // offset.
            if (settingsMenu.isShowing()) {
                settingsMenu.hide();
            } else {
                settingsMenu.show(
                        settingsButton,
                        Side.BOTTOM,
                        0, 0);
            }
        });
        // A method change and any change to the settings map both rebuild the full Settings, so
        // the model follows whatever the UI currently shows.
        methodCombo.setOnAction((event) -> model.setBaselineSettings(buildSettings()));
        settingsObserver = (observable) -> model.setBaselineSettings(buildSettings());
        settingsMenu.getSettings().addListener(settingsObserver);
    }

    private void unregisterListeners() {
        ((ProcessingModel) getWizard().getModel()).removeListener(autoSplineListener);
        settingsButton.setOnAction(null);
        methodCombo.setOnAction(null);
        settingsMenu.getSettings().removeListener(settingsObserver);
    }

    @Override
    protected void refresh() {
        // The base refresh sets validity from ProcessingWizard.isStepReady; the setValid(true) at
        // the end replaces that result.
        super.refresh();
        ProcessingModel model = (ProcessingModel) getWizard().getModel();
        // With automatic baseline on, the model's settings win and are copied into the controls.
        if (model.getAutoOptions().contains(ProcessingModel.AutoOption.AUTO_BASELINE)) {
            BaselineCorrection.Settings baselineSettings = model.getBaselineSettings();
            methodCombo.setValue(baselineSettings.getType());
            // settingsObserver listens to this map, so the changes made here also write a rebuilt
            // Settings back to the model.
            settingsMenu.getSettings().putAll(baselineSettings.getParameters());
        }
        setValid(true);
    }

    /**
     * Seed the processing wizard with the STORED Baseline parameters. They
     * are set in the view and a copy is returned.
     *
     * @return A copy of the stored settings.
     */
    private BaselineCorrection.Settings loadStoredSettings() {
        Log.info("Using breakpoints stored in Preferences");
        // The method and its parameter string come from two preference keys, and
        // SplineDefaults.parseSettings reads the parameters for that method.
        final BaselineCorrection.SplineType storedMethod =
                BaselineCorrection.SplineType.parse(AppPreferences.getString("processor.baseline.correction.bctype"));
        final Map settings =
                SplineDefaults.parseSettings(
                        storedMethod,
                        AppPreferences.getString("processor.baseline.correction.bcsettings"));
        final BaselineCorrection.Settings storedSettings = new BaselineCorrection.Settings(storedMethod, settings);
        // The widget update is handed to FxThread.run; the returned settings are built from
        // preferences, not from the widgets.
        FxThread.run(() -> {
            // Actually set the UI pieces.
            methodCombo.setValue(storedMethod);
            switch (storedMethod) {
                case WHITTAKER_SPLINE:
                    Double whLambda =
                            (Double) storedSettings.getParameters().get("wh_spline.lambda");
                    // The lambda sliders use a log10 scale, so a stored lambda of 100000.0 puts
                    // the slider at 5.0.
                    settingsMenu.getWhittakerLambdaSlider().setValue(Math.log10(whLambda));
                    break;
                case BXR_SPLINE:
                    Double bxrLambda =
                            (Double) storedSettings.getParameters().get("bxr_spline.lambda");
                    settingsMenu.getBxrLambdaSlider().setValue(Math.log10(bxrLambda));
                    break;
                default:
                    break;
            }

        });
        return storedSettings;
    }
}
