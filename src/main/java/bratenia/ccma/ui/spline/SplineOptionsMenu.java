/*
 * Lets the user pick the breakpoint frequency and smoothing lambda for whichever spline baseline
 * type the shared property currently holds, and records each choice in an observable map keyed by
 * strings. The constructor builds the controls once and tags each frequency radio item with a
 * breakpoint count for each spline type, so a single toggle group serves all types. It then wires
 * listeners that write into the map and seeds the map with the normal-frequency counts and the
 * default lambdas. Each updateItems call rebuilds the visible items for the current type and
 * pushes the stored values back into the toggle group and sliders. The sliders work in log10
 * units, while the map holds the lambda itself.
 */
package bratenia.ccma.ui.spline;

import bratenia.ccma.application.context.ApplicationHolder;
import bratenia.ccma.app.Messages;
import bratenia.ccma.core.util.baseline.BaselineCorrection.SplineType;
import bratenia.ccma.core.model.processing.baseline.SplineDefaults;
import bratenia.ccma.common.ui.util.LayoutSpacing;
import bratenia.ccma.main.ui.menu.settings.SettingsMenuBase;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

/**
 * A menu of spline baseline settings.
 *
 */
@SuppressWarnings({"unchecked", "rawtypes", "unused"})
public class SplineOptionsMenu extends SettingsMenuBase {

    /**
     * @param splineTypeProperty the property holding the current spline type
     * @throws NullPointerException if any argument is null
     */
    public SplineOptionsMenu(final ObjectProperty<SplineType> splineTypeProperty) {
        // Fails at construction with a NullPointerException, because every listener and
        // updateItems read this property later, where a null would surface far from its cause.
        Preconditions.checkNotNull(splineTypeProperty);
        splineType = splineTypeProperty;

        // Configure the Whittaker lambda slider.
        whittakerLambdaSlider.setPadding(
                new Insets(LayoutSpacing.scale(0.1), LayoutSpacing.scale(0.75),
                        LayoutSpacing.scale(0.1), LayoutSpacing.scale(0.75)));
        // The width is 14 scaled spacing units, and the height stays at the slider's own preferred
        // height.
        whittakerLambdaSlider.setPrefSize(LayoutSpacing.scale(14), Region.USE_PREF_SIZE);
        whittakerSliderItem.setContent(new StackPane(whittakerLambdaSlider));
        whittakerLambdaLabelItem.getStyleClass().add("label-item");
        // Turning off hideOnClick on the label and slider items keeps the menu open while the user
        // clicks or drags inside them.
        whittakerLambdaLabelItem.setHideOnClick(false);
        whittakerSliderItem.getStyleClass().add("custom-item");
        whittakerSliderItem.setHideOnClick(false);
        whittakerLambdaSlider.setShowTickMarks(true);
        whittakerLambdaSlider.setShowTickLabels(true);
        // The bounds and starting value are captured once here, in log10 units, so the tick labels
        // below stay tied to the construction defaults even after the slider moves or updateItems
        // sets a restored value.
        final double whittakerMin = whittakerLambdaSlider.getMin();
        final double whittakerMax = whittakerLambdaSlider.getMax();
        final double whittakerValue = whittakerLambdaSlider.getValue();
        // A major unit of half the range puts major ticks at min, midpoint and max, and the block
        // increment is a twelfth of the range. For a range of 0 to 6, majors fall at 0, 3 and 6,
        // and each key step moves 0.5.
        whittakerLambdaSlider.setMajorTickUnit((whittakerMax - whittakerMin) / 2);
        whittakerLambdaSlider.setMinorTickCount(5);
        whittakerLambdaSlider.setBlockIncrement((whittakerMax - whittakerMin) / 2 / 6);
        whittakerLambdaSlider.setLabelFormatter(new StringConverter<Double>() {
            @Override
            public String toString(final Double value) {
                String text = null;
                // Only a tick whose value exactly equals the captured min, starting value or max
                // gets text. Every other tick returns null and shows no label.
                if (value.equals(whittakerMin)) {
                    text = Messages.bcSettingsWhitLambdaSliderLowTxt$;
                } else if (value.equals(whittakerValue)) {
                    text = Messages.bcSettingsWhitLambdaSliderNormalTxt$;
                } else if (value.equals(whittakerMax)) {
                    text = Messages.bcSettingsWhitLambdaSliderHighTxt$;
                }
                return text;
            }
            @Override
            public Double fromString(final String text) {
                return null;
            }
        });

        // Configure the BXR lambda slider.
        bxrLambdaSlider.setPadding(
                new Insets(LayoutSpacing.scale(0.1), LayoutSpacing.scale(0.75),
                        LayoutSpacing.scale(0.1), LayoutSpacing.scale(0.75)));
        bxrLambdaSlider.setPrefSize(LayoutSpacing.scale(14), Region.USE_PREF_SIZE);
        bxrSliderItem.setContent(new StackPane(bxrLambdaSlider));
        bxrLambdaLabelItem.getStyleClass().add("label-item");
        bxrLambdaLabelItem.setHideOnClick(false);
        bxrSliderItem.getStyleClass().add("custom-item");
        bxrSliderItem.setHideOnClick(false);
        bxrLambdaSlider.setShowTickMarks(true);
        bxrLambdaSlider.setShowTickLabels(true);
        final double bxrMin = bxrLambdaSlider.getMin();
        final double bxrMax = bxrLambdaSlider.getMax();
        // Mirrors the Whittaker setup with the same tick spacing and label rule, reusing the
        // Whittaker low, normal and high message texts.
        final double bxrValue = bxrLambdaSlider.getValue();
        bxrLambdaSlider.setMajorTickUnit((bxrMax - bxrMin) / 2);
        bxrLambdaSlider.setMinorTickCount(5);
        bxrLambdaSlider.setBlockIncrement((bxrMax - bxrMin) / 2 / 6);
        bxrLambdaSlider.setLabelFormatter(new StringConverter<Double>() {
            @Override
            public String toString(final Double value) {
                String text = null;
                if (value.equals(bxrMin)) {
                    text = Messages.bcSettingsWhitLambdaSliderLowTxt$;
                } else if (value.equals(bxrValue)) {
                    text = Messages.bcSettingsWhitLambdaSliderNormalTxt$;
                } else if (value.equals(bxrMax)) {
                    text = Messages.bcSettingsWhitLambdaSliderHighTxt$;
                }
                return text;
            }
            @Override
            public Double fromString(final String text) {
                return null;
            }
        });

        // Configure the breakpoint frequency items.
        breakpointFreqLabelItem.getStyleClass().add("label-item");
        breakpointFreqLabelItem.setHideOnClick(false);

        // The user-defined heading is styled only when the application reports internal mode and
        // the system user name differs from the fixed one here. The same test gates the custom
        // item in the toggle group and in updateItems.
        if (ApplicationHolder.get().isInternal() && System.getProperty("user.name").compareTo("jdoe")!=0) {
            userDefinedLabelItem.getStyleClass().add("label-item");
            userDefinedLabelItem.setHideOnClick(false);
        }

        // Toggle order matters, because updateItems scans the toggles in this order and keeps the
        // last match. When two items carry the same count, the later one ends up selected.
        freqToggleGroup.getToggles().add(lowFreqItem);
        freqToggleGroup.getToggles().add(normalFreqItem);
        freqToggleGroup.getToggles().add(highFreqItem);
        freqToggleGroup.getToggles().add(vhighFreqItem);
        freqToggleGroup.getToggles().add(extremeFreqItem);

        if (ApplicationHolder.get().isInternal() && System.getProperty("user.name").compareTo("jdoe")!=0) {
            freqToggleGroup.getToggles().add(customFreqItem);
        }

        // Each item stores three counts in its properties map, one per spline-type key, which is
        // what lets one toggle group serve all three types. The custom item carries 0 for each
        // key.
        lowFreqItem.getProperties().put("wh_spline.num.bp", SplineDefaults.WH_LOW_BP);
        normalFreqItem.getProperties().put("wh_spline.num.bp", SplineDefaults.WH_NORMAL_BP);
        highFreqItem.getProperties().put("wh_spline.num.bp", SplineDefaults.WH_HIGH_BP);
        vhighFreqItem.getProperties().put("wh_spline.num.bp", SplineDefaults.WH_VHIGH_BP);
        extremeFreqItem.getProperties().put("wh_spline.num.bp", SplineDefaults.WH_EXTREME_BP);
        customFreqItem.getProperties().put("wh_spline.num.bp", 0);

        lowFreqItem.getProperties().put("bxr_spline.num.bp", SplineDefaults.BXR_LOW_BP);
        normalFreqItem.getProperties().put("bxr_spline.num.bp", SplineDefaults.BXR_NORMAL_BP);
        highFreqItem.getProperties().put("bxr_spline.num.bp", SplineDefaults.BXR_HIGH_BP);
        vhighFreqItem.getProperties().put("bxr_spline.num.bp", SplineDefaults.BXR_VHIGH_BP);
        extremeFreqItem.getProperties().put("bxr_spline.num.bp", SplineDefaults.BXR_EXTREME_BP);
        customFreqItem.getProperties().put("bxr_spline.num.bp", 0);

        lowFreqItem.getProperties().put("spline.num.bp.windows", SplineDefaults.WINDOWS_LOW_BP);
        normalFreqItem.getProperties().put("spline.num.bp.windows", SplineDefaults.WINDOWS_NORMAL_BP);
        highFreqItem.getProperties().put("spline.num.bp.windows", SplineDefaults.WINDOWS_HIGH_BP);
        // The very-high item carries the same windows count as the high item. The CMX menu shows
        // only the very-high one, and because the scan keeps the last match, the visible item is
        // the one selected.
        vhighFreqItem.getProperties().put("spline.num.bp.windows", SplineDefaults.WINDOWS_HIGH_BP);
        extremeFreqItem.getProperties().put("spline.num.bp.windows", SplineDefaults.WINDOWS_EXTREME_BP);
        customFreqItem.getProperties().put("spline.num.bp.windows", 0);

        // Store the selected breakpoint count for the current spline type.
        freqToggleGroup.selectedToggleProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // A null new toggle means the selection was cleared, so nothing is stored and
                    // the map keeps the last count. Only the key for the current spline type is
                    // written; any other type leaves the map untouched.
                    if (newValue != null) {
                        if (splineType.get() == SplineType.WHITTAKER_SPLINE) {
                            settingsMap.put("wh_spline.num.bp", newValue.getProperties().get("wh_spline.num.bp"));
                        } else if (splineType.get() == SplineType.CMX_SPLINE) {
                            settingsMap.put("spline.num.bp.windows", newValue.getProperties().get("spline.num.bp.windows"));
                        } else if (splineType.get() == SplineType.BXR_SPLINE) {
                            settingsMap.put("bxr_spline.num.bp", newValue.getProperties().get("bxr_spline.num.bp"));
                        }
                    }
                }
        );

        // Track the Whittaker lambda changes.
        whittakerLambdaSlider.valueChangingProperty().addListener(
                (observable, wasChanging, isChanging) -> {
                    // A drag stores the lambda only when it ends, not for each intermediate value,
                    // and only while the matching spline type is active.
                    if (splineType.get() == SplineType.WHITTAKER_SPLINE && !isChanging) {
                        // The slider position is turned back into a lambda before storing, so a
                        // slider resting at 3.0 stores 1000.0.
                        settingsMap.put("wh_spline.lambda", toLambda(whittakerLambdaSlider));
                    }
                }
        );

        // Track the BXR slider lambda changes.
        bxrLambdaSlider.valueChangingProperty().addListener(
                (observable, wasChanging, isChanging) -> {
                    if (splineType.get() == SplineType.BXR_SPLINE && !isChanging) {
                        settingsMap.put("bxr_spline.lambda", toLambda(bxrLambdaSlider));
                    }
                }
        );
        // Covers value changes that do not go through a drag, so together with the two listeners
        // above, key presses, track clicks and drags all reach the map.
        storeOnChange(whittakerLambdaSlider, SplineType.WHITTAKER_SPLINE, "wh_spline.lambda");
        storeOnChange(bxrLambdaSlider, SplineType.BXR_SPLINE, "bxr_spline.lambda");

        // Initialize the settings map.
        settingsMap.put("spline.num.bp.windows",
                normalFreqItem.getProperties().get("spline.num.bp.windows"));
        settingsMap.put("wh_spline.num.bp",
                normalFreqItem.getProperties().get("wh_spline.num.bp"));
        settingsMap.put("wh_spline.lambda", toLambda(whittakerLambdaSlider));

        settingsMap.put("bxr_spline.num.bp",
                normalFreqItem.getProperties().get("bxr_spline.num.bp"));
        settingsMap.put("bxr_spline.lambda", toLambda(bxrLambdaSlider));
    }

    // Converts the slider's log10 position back to lambda; for example, a position of 2.5 gives
    // about 316.2.
    private double toLambda(final Slider slider) {
        return Math.pow(10d, slider.getValue());
    }

    // Keys and clicks on the track change a slider's value without flipping valueChanging, so such
    // a change is stored at once. Only while the menu shows: a value that code sets to show a
    // restored lambda is not stored.
    private void storeOnChange(final Slider slider, final SplineType type, final String key) {
        // A change is stored only when it is not part of a drag and the slider belongs to the
        // spline type that is currently selected.
        slider.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (isShowing() && !slider.isValueChanging() && splineType.get() == type) {
                settingsMap.put(key, toLambda(slider));
            }
        });
    }

    @Override
    protected boolean updateItems(final Node ownerNode) {
        // Clearing first lets each call rebuild the list from scratch without duplicating items,
        // which is also why a fresh separator is created on each call.
        getItems().clear();

        // Only the three spline types build a menu. LAST_BASELINE, LINEAR and NONE throw, so the
        // menu must only be opened while one of the spline types is selected.
        switch (splineType.get()) {
            case CMX_SPLINE:
                // The CMX menu shows no high item and no lambda slider, only the breakpoint
                // choices.
                getItems().add(breakpointFreqLabelItem);
                getItems().add(lowFreqItem);
                getItems().add(normalFreqItem);
                getItems().add(vhighFreqItem);
                getItems().add(extremeFreqItem);

                if (ApplicationHolder.get().isInternal()
                        && System.getProperty("user.name").compareTo("jdoe")!=0) {
                    getItems().add(userDefinedLabelItem);
                    getItems().add(customFreqItem);
                }

                for (final Toggle toggle : freqToggleGroup.getToggles()) {
                    // Selecting a toggle fires the group listener, which writes the same windows
                    // count back for the current type, so the map and the selection stay in step.
                    if (toggle.getProperties().get("spline.num.bp.windows").equals(settingsMap.get("spline.num.bp.windows"))) {
                        freqToggleGroup.selectToggle(toggle);
                    }
                }
                // If no toggle's count matches the stored one, normal is selected, and through the
                // listener its count replaces the stored value.
                if (freqToggleGroup.getSelectedToggle() == null) {
                    freqToggleGroup.selectToggle(normalFreqItem);
                }
                break;

            case WHITTAKER_SPLINE:
                getItems().add(breakpointFreqLabelItem);
                getItems().add(lowFreqItem);
                getItems().add(normalFreqItem);
                getItems().add(highFreqItem);
                getItems().add(vhighFreqItem);
                getItems().add(extremeFreqItem);

                if (ApplicationHolder.get().isInternal()
                        && System.getProperty("user.name").compareTo("jdoe")!=0) {
                    getItems().add(userDefinedLabelItem);
                    getItems().add(customFreqItem);
                }

                for (final Toggle toggle : freqToggleGroup.getToggles()) {
                    if (toggle.getProperties().get("wh_spline.num.bp").equals(settingsMap.get("wh_spline.num.bp"))) {
                        freqToggleGroup.selectToggle(toggle);
                    }
                }
                if (freqToggleGroup.getSelectedToggle() == null) {
                    freqToggleGroup.selectToggle(normalFreqItem);
                }

                getItems().add(new SeparatorMenuItem());
                getItems().add(whittakerLambdaLabelItem);

                // The stored lambda is turned back into log10 units, so 1000.0 gives 3.0. The
                // strict bounds check means a value exactly at min or max, or outside the range,
                // leaves the slider where it already was.
                final double whLambda = Math.log10(((Number) settingsMap.get("wh_spline.lambda")).doubleValue());
                if (whLambda > whittakerLambdaSlider.getMin() && whLambda < whittakerLambdaSlider.getMax()) {
                    // It is only adjusted if it within the supported slider selection range.
                    whittakerLambdaSlider.setValue(whLambda);
                }
                getItems().add(whittakerSliderItem);
                break;

            case BXR_SPLINE:
                getItems().add(breakpointFreqLabelItem);
                getItems().add(lowFreqItem);
                getItems().add(normalFreqItem);
                getItems().add(highFreqItem);
                getItems().add(vhighFreqItem);
                getItems().add(extremeFreqItem);
                if (ApplicationHolder.get().isInternal()
                        && System.getProperty("user.name").compareTo("jdoe")!=0) {
                    getItems().add(userDefinedLabelItem);
                    getItems().add(customFreqItem);
                }
                for (final Toggle toggle : freqToggleGroup.getToggles()) {
                    if (toggle.getProperties().get("bxr_spline.num.bp").equals(settingsMap.get("bxr_spline.num.bp"))) {
                        freqToggleGroup.selectToggle(toggle);
                    }
                }
                if (freqToggleGroup.getSelectedToggle() == null) {
                    freqToggleGroup.selectToggle(normalFreqItem);
                }
                getItems().add(new SeparatorMenuItem());
                getItems().add(bxrLambdaLabelItem);
                // Same restore as the Whittaker branch, but reading the BXR lambda key and driving
                // the BXR slider.
                final double bxrLambda = Math.log10(((Number) settingsMap.get("bxr_spline.lambda")).doubleValue());
                if (bxrLambda > bxrLambdaSlider.getMin() && bxrLambda < bxrLambdaSlider.getMax()) {
                    // It is only adjusted if it within the supported slider selection range.
                    bxrLambdaSlider.setValue(bxrLambda);
                }
                getItems().add(bxrSliderItem);
                break;

            case LAST_BASELINE:
            case LINEAR:
            case NONE:
                throw new UnsupportedOperationException();
            default:
                break;
        }
        // The items are placed first, and then the base class's updateItems supplies the return
        // value.
        return super.updateItems(ownerNode);
    }

    // Data
    private final ObjectProperty<SplineType> splineType;
    // The shared state of the menu: breakpoint counts taken from the item properties, and lambdas
    // as plain doubles. The listeners write to it, updateItems reads it back, and getSettings
    // exposes it live.
    private final ObservableMap<String, Object> settingsMap = FXCollections.observableHashMap();

    // Controls
    private final CustomMenuItem whittakerLambdaLabelItem = new CustomMenuItem(
            new Label(Messages.bcSettingsWhitLambdaLabel$));

    // The BXR heading reuses the Whittaker lambda label text.
    private final CustomMenuItem bxrLambdaLabelItem = new CustomMenuItem(
            new Label(Messages.bcSettingsWhitLambdaLabel$));


    // Holds all frequency items, including high, even though the CMX menu does not display it.
    private final ToggleGroup   freqToggleGroup = new ToggleGroup();
    private final CustomMenuItem breakpointFreqLabelItem = new CustomMenuItem(
            new Label(Messages.bcSettingsBreakpointFreqLabel$));
    private final RadioMenuItem  lowFreqItem = new RadioMenuItem(
           Messages.bcSettingsBreakpointFreqLowItemTxt$);
    private final RadioMenuItem     normalFreqItem = new RadioMenuItem(
           Messages.bcSettingsBreakpointFreqNormalItemTxt$);
    private final RadioMenuItem     highFreqItem = new RadioMenuItem(
           Messages.bcSettingsBreakpointFreqHighItemTxt$);
    private final RadioMenuItem     vhighFreqItem = new RadioMenuItem(
           Messages.bcSettingsBreakpointFreqVhighItemTxt$);
    private final RadioMenuItem     extremeFreqItem = new RadioMenuItem(
           Messages.bcSettingsBreakpointFreqExtremeItemTxt$);

    // Its text is fixed here rather than taken from Messages.
    private final CustomMenuItem userDefinedLabelItem =
            new CustomMenuItem(new Label("User-defined Breakpoint Locations"));
    // Joins the toggle group only under the internal-mode test in the constructor, so otherwise
    // the scans in updateItems never visit it.
    private final RadioMenuItem     customFreqItem = new RadioMenuItem(
            Messages.bcSettingsBreakpointFreqCustomItemTxt$);

    // Range and value are in log10 of the lambda limits, so the linear slider moves in equal steps
    // per decade of lambda.
    private Slider whittakerLambdaSlider = new Slider(
            Math.log10(SplineDefaults.WHITTAKER_LAMBDA_MIN),
            Math.log10(SplineDefaults.WHITTAKER_LAMBDA_MAX),
            Math.log10(SplineDefaults.WHITTAKER_LAMBDA_DEFAULT));

    private final Slider bxrLambdaSlider = new Slider(
            Math.log10(SplineDefaults.BXR_LAMBDA_MIN),
            Math.log10(SplineDefaults.BXR_LAMBDA_MAX),
            Math.log10(SplineDefaults.BXR_LAMBDA_DEFAULT));

    // Both slider items start empty; the constructor sets their content to the padded sliders.
    private final CustomMenuItem  whittakerSliderItem = new CustomMenuItem();
    private final CustomMenuItem  bxrSliderItem = new CustomMenuItem();


    // Accessors
    public Slider getWhittakerLambdaSlider() {
        return whittakerLambdaSlider;
    }
    public Slider getBxrLambdaSlider() {
        return bxrLambdaSlider;
    }

    // Returns the live map, not a copy, so edits made by a caller are what updateItems restores on
    // the next opening.
    public ObservableMap getSettings() {
        return settingsMap;
    }
    // Convenience method to provide a map containing the current spline type's settings.
    public Map getSplineSettings() {
        // Builds a new map holding only the entries whose key starts with the current type's key
        // prefix. Later changes made through the menu do not reach the returned map.
        return settingsMap.entrySet().stream()
                .filter(e -> e.getKey().startsWith(splineType.get().getKeyPrefix()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
