/*
 * Drives two wizards through their real windows from the test thread: the JCAMP export wizard over
 * a folder tree of generated .cnx files, and the processing wizard as it picks a baseline. Work on
 * controls goes through Fx.run and Fx.call. The export is started on another thread, and the
 * helpers find windows and nodes by title, type and text. Because the interface updates later,
 * await polls each expected state until it holds or time runs out. The tests assert on the files
 * written or on the baseline effect left on the spectrum.
 */
package bratenia.ccma.app;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.application.prefs.AppPreferences;
import bratenia.ccma.common.ui.controls.SummaryText;
import bratenia.ccma.common.ui.fields.FileChooserField;
import bratenia.ccma.core.model.processing.baseline.SplineDefaults;
import bratenia.ccma.core.model.processing.baseline.SplineDefaultsTest;
import bratenia.ccma.core.model.processing.effects.BaselineEffect;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.util.baseline.BaselineCorrection.SplineType;
import bratenia.ccma.processing.ProcessingWizard;
import bratenia.ccma.testutil.Fx;
import bratenia.ccma.testutil.Spectra;
import bratenia.ccma.ui.spline.SplineOptionsMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Slider;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WizardsTest {
    @TempDir
    Path dir;

    @Test
    void jcampExportWritesAJdxBesideEachCnxFound() throws Exception {
        // Three spectra sit at different depths below the temp folder, so the search must descend
        // into subfolders; the empty folder below exercises the case where nothing is found.
        List<Path> cnx = List.of(dir.resolve("a/s1.cnx"), dir.resolve("b/s2.cnx"), dir.resolve("b/c/s3.cnx"));
        for (Path path : cnx) {
            Files.createDirectories(path.getParent());
            Spectra.write(path, 1024, Spectra.profile(Map.of("Alanine", 1.0)));
        }
        Files.createDirectories(dir.resolve("empty"));
        AppContext context = Fx.call(AppContext::new);

        // The export runs off the test thread and is joined with get only after the wizard has
        // been closed.
        CompletableFuture<Void> export = CompletableFuture.runAsync(() -> Main.exportJcamp(context));
        Stage wizard = wizard("Export to JCAMP");
        choose(wizard, dir.resolve("empty"));
        // The empty folder yields no spectra, so the message appears and Next stays disabled.
        await(() -> hasText(wizard, "The selected source does not contain valid cnx files"));
        assertTrue(button(wizard, "Next >").isDisabled());
        choose(wizard, dir);
        await(() -> hasText(wizard, "3 .cnx spectra found"));
        // Cancel must end the export without writing, and the future is joined before checking
        // that no .jdx exists.
        Fx.run(() -> button(wizard, "Cancel").fire());
        export.get(30, TimeUnit.SECONDS);
        assertFalse(Files.exists(dir.resolve("a/s1.jdx")), "Cancel writes nothing");

        export = CompletableFuture.runAsync(() -> Main.exportJcamp(context));
        Stage again = wizard("Export to JCAMP");
        choose(again, dir);
        // Next becomes enabled once the search has found the spectra.
        await(() -> !button(again, "Next >").isDisabled());
        Fx.run(() -> button(again, "Next >").fire());
        // The summary is the joined text of the first SummaryText's children, and the cast expects
        // every child to be a Text node.
        String summary = Fx.call(() -> nodes(again, SummaryText.class).get(0).getChildren().stream()
                .map(node -> ((Text) node).getText()).collect(Collectors.joining()));
        assertTrue(summary.startsWith("3 spectra will be written"), summary);
        Fx.run(() -> button(again, "Finish").fire());
        export.get(30, TimeUnit.SECONDS);
        for (Path path : cnx) {
            // Each .jdx is expected beside its .cnx, with a title line naming the source file.
            Path jdx = path.resolveSibling(path.getFileName().toString().replace(".cnx", ".jdx"));
            assertTrue(Files.readString(jdx).startsWith("##TITLE=" + path.getFileName()), jdx.toString());
        }
    }

    @Test
    void processingWizardAppliesTheChosenBaseline() throws Exception {
        ProfileSettings spectrum = SplineDefaultsTest.curved();
        AppContext context = Fx.call(AppContext::new);
        context.getProcessor().setProfile(spectrum, null);
        // A copy of the data before processing, compared at the end of the first part.
        double[] before = spectrum.getSpectrum().clone();

        // Whittaker with lambda 100 (the slider works in log10).
        Fx.run(() -> ProcessingWizard.open(context));
        Stage wizard = wizard("Batch Processing");
        Fx.run(() -> {
            nodes(wizard, ComboBox.class).get(0).setValue(SplineType.WHITTAKER_SPLINE);
            // The first button with empty text opens the spline options window, whose Whittaker
            // slider is then found among all open windows.
            button(wizard, "").fire();
            Slider slider = Window.getWindows().stream().filter(w -> w instanceof SplineOptionsMenu)
                    .map(w -> ((SplineOptionsMenu) w).getWhittakerLambdaSlider()).findFirst().get();
            // The value is set while marked as changing and the change is then ended, the way a
            // drag ending at 2 would leave it.
            slider.setValueChanging(true);
            slider.setValue(2);
            slider.setValueChanging(false);
            button(wizard, "Finish").fire();
        });
        // Breakpoints are derived from the default count and the spectrum size, with the cast
        // truncating, so the expected baseline can be rebuilt for comparison.
        int breakpoints = (int) (SplineDefaults.WH_NORMAL_BP * 0.004 * spectrum.getSize());
        // Polled rather than asserted at once, until the spectrum's first baseline effect equals
        // one built with lambda 100.
        await(() -> SplineDefaults.whittakerSpline(spectrum, breakpoints, 100.0).equals(baseline(spectrum)));
        // The first value must change by more than 1, showing that the correction altered the
        // data.
        assertNotEquals(before[0], spectrum.getSpectrum()[0], 1.0);

        // The last baseline (vendor edition) takes the stored type and settings.
        AppPreferences.put("processor.baseline.correction.bctype", "bxr");
        // These stored settings supply the lambda of 1000 and the 5 breakpoints that the final
        // check expects.
        AppPreferences.put("processor.baseline.correction.bcsettings", "bxr_spline.lambda=1000.0;bxr_spline.num.bp=5");
        System.setProperty("ccma.vendor", "true");
        // The vendor property is cleared even if opening the wizard fails, so later tests do not
        // see it.
        try {
            Fx.run(() -> ProcessingWizard.open(context));
            Stage last = wizard("Batch Processing");
            Fx.run(() -> {
                nodes(last, ComboBox.class).get(0).setValue(SplineType.LAST_BASELINE);
                button(last, "Finish").fire();
            });
        } finally {
            System.clearProperty("ccma.vendor");
        }
        await(() -> SplineDefaults.bxrSpline(spectrum, (int) (5 * 0.004 * spectrum.getSize()), 1000.0)
                .equals(baseline(spectrum)));
    }

    /**
     * Returns the first BaselineEffect in the effect chain, or null when there is none.
     */
    private static BaselineEffect baseline(ProfileSettings spectrum) {
        return (BaselineEffect) spectrum.getEffectChain().effects()
                .filter(effect -> effect instanceof BaselineEffect).findFirst().orElse(null);
    }

    /** Waits for the showing wizard of that title. */
    private static Stage wizard(String title) throws Exception {
        // Waits until a Stage with exactly that title is open, then fetches it on the FX thread.
        await(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())));
        return Fx.call(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).findFirst().get());
    }

    /** Chooses the path in the wizard's file field, as its dialogs do. */
    private static void choose(Stage wizard, Path path) throws Exception {
        Fx.run(() -> {
            FileChooserField field = nodes(wizard, FileChooserField.class).get(0);
            // Sets the chosen path and fires an action event on the field.
            field.getPaths().setAll(path);
            field.fireEvent(new ActionEvent());
        });
    }

    private static <T> List<T> nodes(Stage stage, Class<T> type) {
        // lookupAll("*") returns the nodes of the scene, which are then filtered by type.
        return stage.getScene().getRoot().lookupAll("*").stream().filter(type::isInstance).map(type::cast)
                .collect(Collectors.toList());
    }

    private static boolean hasText(Stage stage, String text) {
        return nodes(stage, Labeled.class).stream().anyMatch(label -> text.equals(label.getText()));
    }

    private static Button button(Stage stage, String text) {
        // Returns the first button whose text matches exactly; get throws when there is none.
        return nodes(stage, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 seconds), then asserts once more, so a
        // condition that never holds fails the test.
        for (int i = 0; i < 200 && !Fx.call(condition); i++) {
            Thread.sleep(50);
        }
        assertTrue(Fx.call(condition));
    }
}
