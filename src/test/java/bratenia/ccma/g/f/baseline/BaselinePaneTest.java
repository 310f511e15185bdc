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

import java.util.concurrent.Callable;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioMenuItem;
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
        assertEquals("Reset baseline", action().getText());
        assertSame(editor.getCurrentBaseline(), baseline());
        assertEquals(0, spectrum.getSpectrum()[0], 1e-9);

        // A spline is computed on a worker; a change of its settings computes it again.
        choose(SplineType.WHITTAKER_SPLINE);
        Fx.run(() -> button("baseline").fire());
        await(() -> baseline() != null && baseline().getInfo().getType() == SplineType.WHITTAKER_SPLINE);
        BaselineEffect first = baseline();
        Fx.run(() -> button("").fire());
        Fx.run(() -> ((RadioMenuItem) Window.getWindows().stream().filter(w -> w instanceof SplineOptionsMenu)
                .map(w -> ((SplineOptionsMenu) w).getItems().get(5)).findFirst().get()).setSelected(true));
        await(() -> baseline() != null && !baseline().equals(first));

        Fx.run(() -> button("baseline").fire());
        assertNull(baseline(), "reset takes the baseline out");
        Fx.run(() -> button("baseline").fire());
        await(() -> baseline() != null);
        Fx.run(() -> editor.getApplyButton().fire());
        assertFalse(Fx.call(editor::isShowing));
        assertEquals("whittaker", AppPreferences.getString("processor.baseline.correction.bctype"));
        assertEquals("wh_spline.lambda=10000.0;wh_spline.num.bp=20",
                AppPreferences.getString("processor.baseline.correction.bcsettings"));

        // The last baseline is the stored one, on a spectrum without any.
        BaselineEffect applied = baseline();
        spectrum.setProcessingStep(null);
        Fx.run(this::open);
        choose(SplineType.LAST_BASELINE);
        await(() -> baseline() != null);
        assertArrayEquals(applied.getY(), baseline().getY(), 1e-9);
        Fx.run(() -> editor.close());
    }

    private void open() {
        editor = new BaselineEditor(context);
        editor.show();
    }

    private BaselineEffect baseline() {
        return (BaselineEffect) context.getProcessor().getProfile().getEffectChain().effects()
                .filter(effect -> effect instanceof BaselineEffect).findFirst().orElse(null);
    }

    private Button action() throws Exception {
        return Fx.call(() -> button("baseline"));
    }

    /** The first button whose text ends so; "" for the settings button. */
    private Button button(String end) {
        return (Button) editor.getScene().getRoot().lookupAll(".button").stream()
                .filter(node -> node instanceof Button && ((Button) node).getText().endsWith(end)
                        && ((Button) node).getText().isEmpty() == end.isEmpty()).findFirst().get();
    }

    private void choose(SplineType type) throws Exception {
        Fx.run(() -> ((ComboBox<SplineType>) editor.getScene().getRoot().lookup(".combo-box")).setValue(type));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !Fx.call(condition); i++) {
            Thread.sleep(50);
        }
        assertTrue(Fx.call(condition));
    }
}
