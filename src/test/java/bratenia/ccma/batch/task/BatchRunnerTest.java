/*
 * Drives the Batch menu of the main window on the JavaFX thread the way a user would: fire an
 * item, fill in the wizard that opens, press Finish, read the results dialog, then check the .cnx
 * files on disk. The window opens once for the class. spectra writes three files whose drawn
 * spectra hold Alanine at 1, 2 and 3 mM while their stored profiles say 0.5 mM, so each operation
 * has a known target. Every UI access goes through Fx.run or Fx.call, and await polls such calls
 * because dialogs and wizards appear later than the event that opens them. run turns batch
 * availability on and unlicense turns it off after each test.
 */
package bratenia.ccma.batch.task;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.Main;
import bratenia.ccma.application.context.ApplicationHolder;
import bratenia.ccma.common.ui.fields.FileChooserField;
import bratenia.ccma.core.io.cnx.CnxData;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.model.compound.keys.ClusterKey;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.ui.controls.window.MainWindow;
import bratenia.ccma.core.values.Shift;
import bratenia.ccma.testutil.Fx;
import bratenia.ccma.testutil.Spectra;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchRunnerTest {
    /**
     * Shared by every test and assigned once by openWindow.
     */
    static MainWindow window;
    static final ClusterKey METHYL = new ClusterKey(Spectra.key("Alanine"), 0);

    @TempDir
    Path dir;
    /**
     * A second temp folder keeps the import template out of the folder the wizard processes.
     */
    @TempDir
    Path other;

    @BeforeAll
    static void openWindow() throws Exception {
        // Main.Window is started on the FX thread with a null stage, and the last MainWindow among
        // the open windows is taken as the one it opened.
        window = Fx.call(() -> {
            new Main.Window().start(null);
            return (MainWindow) Window.getWindows().stream().filter(w -> w instanceof MainWindow)
                    .reduce((first, last) -> last).orElseThrow();
        });
    }

    @AfterEach
    void unlicense() {
        // Turned off after every test, so a test that fails inside run does not leave batch on for
        // the next test.
        ApplicationHolder.get().setBatchAvailable(false);
    }

    /** Writes a, b and c.cnx into dir with Alanine at 1, 2 and 3 mM (its methyl doublet moved by shift) and Lactate at 1 mM;
     *  their profiles say Alanine 0.5 mM, Lactate 1 mM, no shift. */
    void spectra(double shift) {
        for (int i = 1; i <= 3; i++) {
            MetaProfile truth = Spectra.profile(Map.of("Alanine", (double) i, "Lactate", 1.0));
            truth.setShift(METHYL, Shift.of(shift));
            ProfileSettings settings = Spectra.empty(10000);
            Spectra.draw(settings, truth);
            // charAt(i - 1) names the files a.cnx, b.cnx and c.cnx for i = 1, 2 and 3.
            CnxFiles.write(dir.resolve("abc".charAt(i - 1) + ".cnx"),
                    new CnxData(Map.of(), settings, Spectra.profile(Map.of("Alanine", 0.5, "Lactate", 1.0))));
        }
    }

    MetaProfile profile(String name) {
        return CnxFiles.read(dir.resolve(name)).getProfile();
    }

    /** Polls the FX thread until the probe gives a value. */
    static <T> T await(Callable<T> probe) throws Exception {
        // 600 tries at least 50 ms apart allow about 30 seconds before timing out; the sleep runs
        // off the FX thread so the UI keeps working meanwhile.
        for (int i = 0; i < 600; i++) {
            T value = Fx.call(probe);
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for a message dialog, presses OK and returns its text. */
    static String closeDialog() throws Exception {
        // Yields null while no dialog is open, so await keeps polling; OK is fired in the same FX
        // call that reads the text.
        return await(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
                .findFirst().map(w -> {
                    DialogPane pane = (DialogPane) w.getScene().getRoot();
                    ((Button) pane.lookupButton(ButtonType.OK)).fire();
                    return pane.getContentText();
                }).orElse(null));
    }

    static void fireItem(int mode) throws Exception {
        // The menu bar is the top of the window's BorderPane; mode counts from 1, so mode 1 fires
        // the first Batch item.
        Fx.run(() -> ((MenuBar) ((BorderPane) window.getScene().getRoot()).getTop()).getMenus().stream()
                .filter(m -> m.getText().equals("Batch")).findFirst().orElseThrow().getItems().get(mode - 1).fire());
    }

    static Scene wizard() {
        // The wizard is recognised by its #files node; null means it has not opened yet.
        return Window.getWindows().stream().map(Window::getScene).filter(s -> s.lookup("#files") != null)
                .findFirst().orElse(null);
    }

    static ButtonBase enabled(Parent parent, String text) {
        // applyCss creates the skins of newly shown controls so their buttons are in the graph
        // lookupAll walks; disabled buttons are skipped, so await waits until one is usable.
        parent.applyCss();
        return parent.lookupAll("*").stream().filter(n -> n instanceof ButtonBase).map(n -> (ButtonBase) n)
                .filter(b -> b.getText().equals(text) && !b.isDisabled()).findFirst().orElse(null);
    }

    static Consumer<Parent> check(String text) {
        // Throws NullPointerException when no enabled button has that text.
        return p -> enabled(p, text).fire();
    }

    static Consumer<Parent> reference(Path path) {
        return p -> ((TextField) p.lookup("#reference")).setText(path.toString());
    }

    /** Fires the Batch item, fills its wizard as a user does (the spectra in dir, then each step) and
     *  returns the text of the results dialog. */
    @SafeVarargs
    final String run(int mode, Consumer<Parent>... steps) throws Exception {
        // Turned on before the item fires, since with batch off an item shows only the notice.
        ApplicationHolder.get().setBatchAvailable(true);
        fireItem(mode);
        Scene scene = await(BatchRunnerTest::wizard);
        Fx.run(() -> {
            FileChooserField files = (FileChooserField) scene.lookup("#files");
            // dir is added as the source, and an ActionEvent is fired on the field so its handler
            // runs.
            files.getPaths().add(dir);
            files.fireEvent(new ActionEvent());
        });
        for (Consumer<Parent> step : steps) {
            // Each step runs right after Next > is pressed, on the page that press opens, and the
            // following Next > must be enabled before the next step starts.
            ButtonBase next = await(() -> enabled(scene.getRoot(), "Next >"));
            Fx.run(() -> {
                next.fire();
                step.accept(scene.getRoot());
            });
        }
        ButtonBase finish = await(() -> enabled(scene.getRoot(), "Finish"));
        Fx.run(finish::fire);
        // Returns the text of the results dialog after OK closes it.
        return closeDialog();
    }

    @Test
    void eachBatchItemShowsTheNoticeAndTouchesNoFile() throws Exception {
        spectra(0);
        byte[] before = Files.readAllBytes(dir.resolve("a.cnx"));
        // All five items are fired with batch off, and each must show only the notice.
        for (int mode = 1; mode <= 5; mode++) {
            fireItem(mode);
            assertTrue(closeDialog().contains("not licensed"));
        }
        // Gives any wizard time to appear before the check that none opened.
        Thread.sleep(300);
        assertNull(Fx.call(BatchRunnerTest::wizard));
        assertArrayEquals(before, Files.readAllBytes(dir.resolve("a.cnx")));
    }

    @Test
    void autoFitAlignsAndFitsTheChosenCompound() throws Exception {
        spectra(0.008);
        // Mode 1 with Alanine chosen, then a.cnx as the reference.
        assertEquals("3 of 3 spectra were auto-fitted.", run(1, check("Alanine"), reference(dir.resolve("a.cnx"))));
        for (int i = 1; i <= 3; i++) {
            MetaProfile fitted = profile("abc".charAt(i - 1) + ".cnx");
            // The tolerance is 5 percent of each file's truth.
            assertEquals(i, fitted.getConcentration(METHYL.getCompoundKey()).getValue(), 0.05 * i);
            assertTrue(fitted.getConcentration(METHYL.getCompoundKey()).isFitted());
            assertEquals(0.008, fitted.getShift(METHYL).getPpm(), 0.0015);
        }
    }

    @Test
    void autoFitLeavesOutACompoundAlreadyFitted() throws Exception {
        spectra(0);
        CnxData b = CnxFiles.read(dir.resolve("b.cnx"));
        // b.cnx's stored Alanine is marked as fitted at 0.5, so the leave-out option must keep
        // that value.
        b.getProfile().setConcentration(METHYL.getCompoundKey(), Concentration.of(0.5, true));
        CnxFiles.write(dir.resolve("b.cnx"), b);
        // andThen ticks two boxes on the same page.
        run(1, check("Alanine").andThen(check("Leave out compounds already fitted or edited")), reference(dir.resolve("a.cnx")));
        assertEquals(0.5, profile("b.cnx").getConcentration(METHYL.getCompoundKey()).getValue());
        assertEquals(3, profile("c.cnx").getConcentration(METHYL.getCompoundKey()).getValue(), 0.15);
    }

    @Test
    void editScalesTheChosenCompoundAndListsAFileThatIsNoSpectrum() throws Exception {
        spectra(0);
        // A .cnx that is not a spectrum makes four files: three are edited, and this one is listed
        // as failed and left as written.
        Files.writeString(dir.resolve("bad.cnx"), "not a spectrum");
        String result = run(2, check("Alanine"), p -> {
            enabled(p, "Scale concentration by").fire();
            ((TextField) p.lookup("#scale")).setText("3");
        });
        assertTrue(result.startsWith("3 of 4 spectra were edited.\n\nThese files could not be processed:"), result);
        assertTrue(result.contains("bad.cnx"), result);
        for (String name : new String[]{"a.cnx", "b.cnx", "c.cnx"}) {
            // 0.5 times 3 gives 1.5, and Lactate staying at 1.0 shows that only the chosen
            // compound was scaled.
            assertEquals(1.5, profile(name).getConcentration(METHYL.getCompoundKey()).getValue(), 1e-9);
            assertEquals(1.0, profile(name).getConcentration(Spectra.key("Lactate")).getValue(), 1e-9);
        }
        assertEquals("not a spectrum", Files.readString(dir.resolve("bad.cnx")));
    }

    @Test
    void stopLeavesTheRestSkippedAndUnwritten() throws Exception {
        spectra(0);
        byte[] before = Files.readAllBytes(dir.resolve("b.cnx"));
        // Fires Stop in any newly added window that has an enabled Stop button, as soon as that
        // window appears.
        ListChangeListener<Window> stopper = change -> {
            while (change.next()) {
                change.getAddedSubList().stream().map(w -> enabled(w.getScene().getRoot(), "Stop"))
                        .filter(b -> b != null).forEach(ButtonBase::fire);
            }
        };
        Fx.run(() -> Window.getWindows().addListener(stopper));
        try {
            // The empty step leaves the last page as it is.
            assertEquals("3 files were skipped.", run(2, check("All compounds of each spectrum"), p -> { }));
        } finally {
            Fx.run(() -> Window.getWindows().removeListener(stopper));
        }
        // b.cnx keeps its bytes and a.cnx shows no star on Alanine after the stop.
        assertArrayEquals(before, Files.readAllBytes(dir.resolve("b.cnx")));
        assertFalse(profile("a.cnx").getRecord(METHYL.getCompoundKey()).isStar());
    }

    @Test
    void importMergesTheTemplatesChosenCompounds() throws Exception {
        spectra(0);
        // The template lives in other and holds Alanine at 9, so the leave-out option must keep
        // each spectrum's own 0.5.
        Path template = Spectra.write(other.resolve("template.cnx"), 10000,
                Spectra.profile(Map.of("Ethanol", 2.0, "Citrate", 1.0, "Alanine", 9.0)));
        // On the first page the template and the leave-out box are set; on the second, Ethanol and
        // Alanine are chosen and Citrate is left out.
        String result = run(3, reference(template).andThen(check("Leave out compounds each spectrum's profile already has")),
                check("Ethanol").andThen(check("Alanine")));
        assertEquals("The profile was imported into 3 of 3 spectra.", result);
        for (String name : new String[]{"a.cnx", "b.cnx", "c.cnx"}) {
            MetaProfile merged = profile(name);
            assertTrue(merged.containsCompound(Spectra.key("Ethanol")));
            assertFalse(merged.containsCompound(Spectra.key("Citrate")));
            assertEquals(0.5, merged.getConcentration(METHYL.getCompoundKey()).getValue(), 1e-9);
        }
    }

    @Test
    void linearFitFitsEveryCompoundOfEachSpectrum() throws Exception {
        spectra(0);
        assertEquals("3 of 3 spectra were fitted.",
                run(4, check("All compounds of each spectrum"), reference(dir.resolve("b.cnx"))));
        for (int i = 1; i <= 3; i++) {
            MetaProfile fitted = profile("abc".charAt(i - 1) + ".cnx");
            // The tolerance is 3 percent of truth; Lactate is 1 mM in both truth and the stored
            // profile.
            assertEquals(i, fitted.getConcentration(METHYL.getCompoundKey()).getValue(), 0.03 * i);
            assertEquals(1.0, fitted.getConcentration(Spectra.key("Lactate")).getValue(), 0.03);
        }
    }

    @Test
    void snappingMovesTheChosenCompoundsClusters() throws Exception {
        // The methyl doublet is moved -0.01 ppm in every drawn spectrum.
        spectra(-0.01);
        assertEquals("The compounds of 3 of 3 spectra were snapped.",
                run(5, check("Alanine"), reference(dir.resolve("a.cnx"))));
        for (String name : new String[]{"a.cnx", "b.cnx", "c.cnx"}) {
            Shift shift = profile(name).getShift(METHYL);
            assertEquals(-0.01, shift.getPpm(), 0.0015);
            assertTrue(shift.isFixed());
            // Snapping moves only shifts, so the stored 0.5 mM stays as it was.
            assertEquals(0.5, profile(name).getConcentration(METHYL.getCompoundKey()).getValue(), 1e-9);
        }
    }
}
