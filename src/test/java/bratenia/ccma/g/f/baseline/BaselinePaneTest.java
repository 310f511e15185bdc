/*
 * Drives the baseline editor on the FX thread through its type combo box, its buttons, the spline
 * options menu and the lambda slider. After each step it checks the BaselineEffect the editor puts
 * into the open profile. Every step fires a control inside Fx.run and reads the first
 * BaselineEffect of the profile's effect chain. Splines are computed on a worker, so await polls
 * until the effect appears or changes. open() sets the editor field that button and choose look
 * through, and apply stores the preferences that the final last-baseline step reads.
 */
package bratenia.ccma.g.f.baseline;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.app.AppContext;
import bratenia.ccma.application.prefs.AppPreferences;
import bratenia.ccma.core.model.processing.baseline.SplineDefaultsTest;
import bratenia.ccma.core.model.processing.effects.BaselineEffect;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.util.baseline.BaselineCorrection.SplineType;
import bratenia.ccma.testutil.Fx;

import bratenia.ccma.ui.spline.SplineOptionsMenu;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class BaselinePaneTest {
    private AppContext context;
    private BaselineEditor editor;

    @Test
    void computeResetAndApplyChangeTheOpenSpectrum() throws Exception {
        ProfileSettings spectrum = SplineDefaultsTest.curved();
        Fx.run(() -> {
            context = new AppContext();
            context.getProcessor().setProfile(spectrum, null);
            open();
        });
        choose(SplineType.LINEAR);
        Fx.run(() -> button("baseline").fire());
        // The same button toggles: once a baseline is computed, it offers a reset.
        assertEquals("Reset baseline", action().getText());
        // The linear effect is in the profile as soon as fire returns, so no await is needed here.
        assertSame(editor.getCurrentBaseline(), baseline());
        assertEquals(0, spectrum.getSpectrum()[0], 1e-9);
        // With nothing stored, the load button of the last baseline asks for a file; no reset.
        Preferences.userRoot().node("bratenia/ccma").remove("platform.baseline.correction.lastused.breakpoints");
        choose(SplineType.LAST_BASELINE);
        Fx.run(() -> button("breakpoints").fire());
        assertSame(editor.getCurrentBaseline(), baseline());

        // A spline is computed on a worker; a change of its settings computes it again.
        choose(SplineType.WHITTAKER_SPLINE);
        Fx.run(() -> button("baseline").fire());
        // The type check matters: until the worker finishes, the linear effect from above is still
        // in the chain.
        await(() -> baseline() != null && baseline().getInfo().getType() == SplineType.WHITTAKER_SPLINE);
        BaselineEffect first = baseline();
        // The settings button has empty text; firing it opens the SplineOptionsMenu that menu()
        // finds.
        Fx.run(() -> button("").fire());
        // Selecting the sixth radio item changes a spline setting, so a new, unequal effect must
        // appear.
        Fx.run(() -> ((RadioMenuItem) menu().getItems().get(5)).setSelected(true));
        await(() -> baseline() != null && !baseline().equals(first));
        // So does a key on the lambda slider, which moves it without a drag.
        BaselineEffect second = baseline();
        Fx.run(() -> List.of(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED).forEach(type -> menu().getScene()
                .lookup(".slider").fireEvent(new KeyEvent(type, "", "", KeyCode.END, false, false, false, false))));
        await(() -> baseline() != null && !baseline().equals(second));

        Fx.run(() -> button("baseline").fire());
        assertNull(baseline(), "reset takes the baseline out");
        Fx.run(() -> button("baseline").fire());
        await(() -> baseline() != null);
        Fx.run(() -> editor.getApplyButton().fire());
        // Apply closes the editor and stores the type and its encoded settings, which reflect the
        // menu item and the END key used above.
        assertFalse(Fx.call(editor::isShowing));
        assertEquals("whittaker", AppPreferences.getString("processor.baseline.correction.bctype"));
        assertEquals("wh_spline.lambda=1.0E8;wh_spline.num.bp=20",
                AppPreferences.getString("processor.baseline.correction.bcsettings"));

        // The last baseline is the stored one, on a spectrum without any.
        BaselineEffect applied = baseline();
        // With no processing step the spectrum has no baseline, so the reopened editor must
        // rebuild the stored one for LAST_BASELINE.
        spectrum.setProcessingStep(null);
        Fx.run(this::open);
        choose(SplineType.LAST_BASELINE);
        await(() -> baseline() != null);
        assertArrayEquals(applied.getY(), baseline().getY(), 1e-9);
        // The editor, and the warning that no file chooser can be shown headless.
        Fx.run(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
    }

    private static SplineOptionsMenu menu() {
        // get() throws unless the options menu is open.
        return (SplineOptionsMenu) Window.getWindows().stream().filter(w -> w instanceof SplineOptionsMenu).findFirst().get();
    }

    private void open() {
        editor = new BaselineEditor(context);
        editor.show();
    }

    private BaselineEffect baseline() {
        // Returns null when the chain holds no BaselineEffect, as after a reset.
        return (BaselineEffect) context.getProcessor().getProfile().getEffectChain().effects()
                .filter(effect -> effect instanceof BaselineEffect).findFirst().orElse(null);
    }

    private Button action() throws Exception {
        return Fx.call(() -> button("baseline"));
    }

    /** The first button whose text ends so; "" for the settings button. */
    private Button button(String end) {
        // Every string ends with "", so the emptiness check makes "" match only empty-text buttons
        // and keeps a non-empty end off them; get() fails when nothing matches.
        return (Button) editor.getScene().getRoot().lookupAll(".button").stream()
                .filter(node -> node instanceof Button && ((Button) node).getText().endsWith(end)
                        && ((Button) node).getText().isEmpty() == end.isEmpty()).findFirst().get();
    }

    private void choose(SplineType type) throws Exception {
        // The first .combo-box in the editor's scene holds the baseline types.
        Fx.run(() -> ((ComboBox<SplineType>) editor.getScene().getRoot().lookup(".combo-box")).setValue(type));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 s), evaluating each condition on the FX
        // thread.
        for (int i = 0; i < 200 && !Fx.call(condition); i++) {
            Thread.sleep(50);
        }
        // A last check after the loop turns a timeout into a failed assertion.
        assertTrue(Fx.call(condition));
    }
}
