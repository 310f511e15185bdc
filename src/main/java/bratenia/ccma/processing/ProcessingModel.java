package bratenia.ccma.processing;

import bratenia.ccma.application.prefs.AppPreferences;
import bratenia.ccma.common.ui.dialogs.wizard.ModelBase;
import bratenia.ccma.core.model.processing.baseline.SplineDefaults;
import bratenia.ccma.core.model.processing.effects.BaselineEffect;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.util.baseline.BaselineCorrection;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the state of the processing wizard: the baseline correction chosen and the automatic
 * options.
 */
public final class ProcessingModel extends ModelBase {

    /**
     * The properties whose changes are passed to listeners.
     */
    public enum Property {
        PROCESSING_STEPS, AUTO_SPLINE_BC
    }

    /**
     * Options under which the steps take their settings from the model.
     */
    public enum AutoOption {
        AUTO_BASELINE
    }

    private final Set<AutoOption> autoOptions = EnumSet.noneOf(AutoOption.class);
    private BaselineCorrection.Settings baselineSettings;

    ProcessingModel() {
    }

    /**
     * @return the live set of automatic options, empty at first
     */
    public Set<AutoOption> getAutoOptions() {
        return autoOptions;
    }

    public BaselineCorrection.Settings getBaselineSettings() {
        return baselineSettings;
    }

    /**
     * Sets the baseline correction, a processing step, and tells the PROCESSING_STEPS listeners.
     */
    public void setBaselineSettings(BaselineCorrection.Settings settings) {
        baselineSettings = settings;
        fireChanged(Property.PROCESSING_STEPS);
    }

    /**
     * Computes the chosen baseline of a spectrum as the baseline editor does: the Whittaker and
     * BXR breakpoint settings are densities, giving (int) (setting * 0.004 * size) breakpoints;
     * CMX takes its window count; the last baseline places the breakpoints stored in preferences.
     *
     * @param profile the spectrum
     * @return the baseline, or null for none (no type, or stored breakpoints that do not fit)
     */
    public BaselineEffect computeBaseline(ProfileSettings profile) {
        final Map<String, Object> parameters = baselineSettings.getParameters();
        final double breakpointsPerDensity = SplineDefaults.BREAKPOINTS_PER_POINT * profile.getSize();
        switch (baselineSettings.getType()) {
            case LINEAR:
                return SplineDefaults.linear(profile);
            case CMX_SPLINE:
                return SplineDefaults.cmxSpline(profile, (Integer) parameters.get("spline.num.bp.windows"));
            case WHITTAKER_SPLINE:
                return SplineDefaults.whittakerSpline(profile,
                        (int) ((Integer) parameters.get("wh_spline.num.bp") * breakpointsPerDensity),
                        (Double) parameters.get("wh_spline.lambda"));
            case BXR_SPLINE:
                return SplineDefaults.bxrSpline(profile,
                        (int) ((Integer) parameters.get("bxr_spline.num.bp") * breakpointsPerDensity),
                        (Double) parameters.get("bxr_spline.lambda"));
            case LAST_BASELINE:
                final String breakpoints =
                        AppPreferences.getString("platform.baseline.correction.lastused.breakpoints");
                return breakpoints == null ? null
                        : SplineDefaults.fromBreakpoints(profile, breakpoints, baselineSettings);
            default:
                return null;
        }
    }

    @Override
    public String describe() {
        return "   Baseline:                      " + baselineSettings.getType()
                + " " + SplineDefaults.encodeSettings(baselineSettings.getParameters());
    }
}
