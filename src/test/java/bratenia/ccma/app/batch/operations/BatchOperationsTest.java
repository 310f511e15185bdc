/*
 * Checks the edit and fit operations of the batch run on a profile that has been through a .cnx
 * file. read draws the spectrum of a known truth profile, stores a possibly different starting
 * profile beside it, and reads both back, leaving the settings field ready for the fit calls. The
 * edit test applies each edit's returned records or concentrations and asserts that only the
 * targeted compounds change. The fit tests start from wrong concentrations or zero shifts and
 * assert that AutoFit, LinearFit and CompoundSnap recover the truth within tolerances.
 */
package bratenia.ccma.app.batch.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.batch.operations.edits.ColorEdit;
import bratenia.ccma.app.batch.operations.edits.ConcentrationScaling;
import bratenia.ccma.app.batch.operations.edits.PinEdit;
import bratenia.ccma.app.batch.operations.edits.StarEdit;
import bratenia.ccma.app.batch.operations.linearfit.AutoFit;
import bratenia.ccma.app.batch.operations.linearfit.CompoundSnap;
import bratenia.ccma.app.batch.operations.linearfit.FitClearing;
import bratenia.ccma.app.batch.operations.linearfit.LinearFit;
import bratenia.ccma.core.images.ExclusionRegions;
import bratenia.ccma.core.io.cnx.CnxData;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.profile.ProfileFile;
import bratenia.ccma.core.io.profile.ProfileFiles;
import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.ClusterKey;
import bratenia.ccma.core.model.library.Catalogs;
import bratenia.ccma.core.model.meta.CompoundRecord;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.ui.dialogs.progress.ProgressDialog;
import bratenia.ccma.core.values.Shift;
import bratenia.ccma.linearfit.FitSettings;
import bratenia.ccma.testutil.Fx;
import bratenia.ccma.testutil.Spectra;
import bratenia.utils.range.Interval;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The batch operations, called as the batch run calls them, on profiles read from .cnx files.
 */
class BatchOperationsTest {
    /**
     * Looked up by name in the catalog once per class; FORMATE is in none of the profiles drawn
     * here, so it serves as a target that is absent from the spectrum.
     */
    static final Compound ALANINE = find("Alanine"), LACTATE = find("Lactate"), FORMATE = find("Formate");
    /**
     * Clusters 0 and 1 of Alanine; the tests shift the first and lock the second, so resetting a
     * shift and clearing a lock can be told apart.
     */
    static final ClusterKey METHYL = new ClusterKey(ALANINE.getKey(), 0), QUARTET = new ClusterKey(ALANINE.getKey(), 1);

    @TempDir
    Path dir;
    /**
     * Assigned by read and passed to every fit call; it stays null until read runs, so each test
     * must call read first.
     */
    ProfileSettings settings;
    /**
     * Collects per-compound records from the fits through the settings that batch builds; JUnit
     * makes a new instance per test, so the map starts empty each time.
     */
    Map<Compound, CompoundRecord> results = new HashMap<>();

    /** FitSettings reads its regions through an FX field. */
    @BeforeAll
    static void startFx() {
        Fx.start();
    }

    static Compound find(String name) {
        return Catalogs.getCatalog().find(name);
    }

    /** Writes truth's spectrum with the profile into a .cnx and reads it as the batch run does. */
    MetaProfile read(MetaProfile truth, MetaProfile profile) {
        // 4000 points; the spectrum comes from truth while the file stores profile as the starting
        // guess, so a fit has to move from profile towards truth.
        ProfileSettings drawn = Spectra.empty(4000);
        Spectra.draw(drawn, truth);
        CnxFiles.write(dir.resolve("a.cnx"), new CnxData(Map.of(), drawn, profile));
        ProfileFile file = ProfileFiles.read(dir.resolve("a.cnx"));
        // Built from the profile read back, so the settings reflect what the file stored rather
        // than the drawn object.
        settings = new ProfileSettings(file.getProfile());
        settings.configure(false, true);
        return file.getMetaProfile();
    }

    AutoFit.Settings batch(MetaProfile mp) {
        // Carries a MetaProfile built from mp, the shared results map and the cancel token of
        // ProgressDialog.NONE; all other arguments are null.
        return new AutoFit.Settings(null, ProgressDialog.NONE.getCancelToken(), results, null, null, new MetaProfile(mp), null, null);
    }

    static MetaProfile profile(double alanine, double lactate) {
        return Spectra.profile(Map.of("Alanine", alanine, "Lactate", lactate));
    }

    @Test
    void editsChangeTheTargetsOnly() {
        // Truth and stored profile agree (Alanine 1, Lactate 2), so any difference seen comes from
        // the edits.
        MetaProfile mp = read(profile(1, 2), profile(1, 2));
        mp.setConcentration(ALANINE, Concentration.of(1, true));
        // Each edit returns new records for its targets, and every record is written back into mp.
        StarEdit.apply(mp, Set.of(ALANINE, FORMATE), true).forEach(mp::setRecord);
        PinEdit.apply(mp, Set.of(ALANINE), true).forEach(mp::setRecord);
        ColorEdit.apply(mp, Set.of(ALANINE), Color.RED).forEach(mp::setRecord);
        CompoundRecord alanine = mp.getRecord(ALANINE.getKey());
        assertTrue(alanine.isStar() && alanine.isPin() && mp.getRecord(FORMATE.getKey()).isStar());
        assertEquals("#ff0000", alanine.getColor());
        CompoundRecord lactate = mp.getRecord(LACTATE.getKey());
        // Lactate was never a target, so its star, pin and colour all stay unset.
        assertFalse(lactate.isStar() || lactate.isPin() || lactate.getColor() != null);

        StarEdit.apply(mp, Set.of(ALANINE), false).forEach(mp::setRecord);
        // A null colour takes Alanine's colour back to null.
        ColorEdit.apply(mp, Set.of(ALANINE), null).forEach(mp::setRecord);
        assertFalse(mp.getRecord(ALANINE.getKey()).isStar());
        assertNull(mp.getRecord(ALANINE.getKey()).getColor());

        mp.removeCompound(FORMATE.getKey());
        // FORMATE is removed first, so only Alanine is scaled: its fitted 1 times 3 gives a fitted
        // 3, and the removed compound gets no entry.
        assertEquals(Map.of(ALANINE, Concentration.of(3, true)), ConcentrationScaling.apply(mp, Set.of(ALANINE, FORMATE), 3));

        mp.setShift(METHYL, Shift.create(0.01, true));
        mp.setLocked(QUARTET, true);
        // Clearing sets Alanine's concentration to 0, resets its shift and unlocks its quartet,
        // but keeps its pin; Lactate's 2.0 is untouched and FORMATE is not added back.
        FitClearing.clearFits(mp, Set.of(ALANINE, FORMATE));
        assertEquals(Concentration.of(0), mp.getConcentration(ALANINE.getKey()));
        assertEquals(Shift.DEFAULT, mp.getShift(METHYL));
        assertFalse(mp.isLocked(QUARTET));
        assertTrue(mp.getRecord(ALANINE.getKey()).isPin());
        assertFalse(mp.containsCompound(FORMATE.getKey()));
        assertEquals(2.0, mp.getConcentration(LACTATE.getKey()).getValue());
    }

    @Test
    void autoFitAlignsAndFitsTwoCompounds() {
        MetaProfile truth = profile(1, 2);
        // Only the methyl cluster is moved in the drawn spectrum, while the stored profile starts
        // at 0.5 each with no shift.
        truth.setShift(METHYL, Shift.of(0.01));
        MetaProfile mp = read(truth, profile(0.5, 0.5));
        AutoFit.fit(Set.of(ALANINE, LACTATE), settings, batch(mp), mp);
        assertEquals(0.01, mp.getShift(METHYL).getPpm(), 0.003);
        assertEquals(1.0, mp.getConcentration(ALANINE.getKey()).getValue(), 0.03);
        assertEquals(2.0, mp.getConcentration(LACTATE.getKey()).getValue(), 0.06);
        assertTrue(mp.getConcentration(LACTATE.getKey()).isFitted());
        // The results map holds the same shift that the fit wrote into mp.
        assertEquals(mp.getShift(METHYL), results.get(ALANINE).getShifts().get(0));
    }

    @Test
    void linearFitFitsTwoCompoundsAndLogsAFitWithNoCompound() {
        // Starts at 0.1 each against a truth of 1.5 and 0.7; each tolerance below is 3 percent of
        // the truth.
        MetaProfile mp = read(profile(1.5, 0.7), profile(0.1, 0.1));
        FitSettings fit = FitSettings.fromProfile(settings);
        // The exclusion regions from the settings are added so the fit leaves the same regions out
        // as the batch run.
        fit.addAllExclusionRegions(ExclusionRegions.fromSettings(settings));
        LinearFit.fit(Set.of(ALANINE, LACTATE), settings, batch(mp), mp, fit);
        assertEquals(1.5, mp.getConcentration(ALANINE.getKey()).getValue(), 0.045);
        assertEquals(0.7, mp.getConcentration(LACTATE.getKey()).getValue(), 0.021);
        // Each of the two targets has a results entry after the fit.
        assertEquals(Set.of(ALANINE, LACTATE), results.keySet());

        StringBuilder log = new StringBuilder();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { log.append(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // java.util.logging forwards records to parent loggers, so a handler on this name sees the
        // messages of every logger beneath it.
        Logger.getLogger("bratenia").addHandler(handler);
        // A single region from 9.0 to 9.5 ppm, where the test expects neither compound to be
        // found.
        fit.setInclusionRegions(new Interval[]{new Interval(9.0, 9.5)});
        LinearFit.fit(Set.of(ALANINE, LACTATE), settings, batch(mp), mp, fit);
        Logger.getLogger("bratenia").removeHandler(handler);
        assertTrue(log.toString().contains("No compounds could be found"), log.toString());
        // The fit that found nothing leaves Alanine at the value from the first fit.
        assertEquals(1.5, mp.getConcentration(ALANINE.getKey()).getValue(), 0.045);
    }

    @Test
    void snapRecoversShiftsAndKeepsLockedClustersAndConcentrations() {
        MetaProfile truth = profile(1, 2);
        truth.setShift(METHYL, Shift.of(0.01));
        // Truth also moves the quartet and Lactate's first cluster, so snap has three shifts to
        // recover.
        truth.setShift(QUARTET, Shift.of(-0.0075));
        truth.setShift(new ClusterKey(LACTATE.getKey(), 0), Shift.of(0.005));
        MetaProfile file = profile(1, 2);
        // The stored profile marks Alanine's concentration as fitted and locks the quartet; the
        // assertions check that snap keeps both.
        file.setConcentration(ALANINE, Concentration.of(1, true));
        file.setLocked(QUARTET, true);
        MetaProfile mp = read(truth, file);
        // FORMATE is passed as a target although the profile lacks it; the last assertion shows
        // snap does not add it.
        CompoundSnap.snap(Set.of(ALANINE, LACTATE, FORMATE), settings,
                new CompoundSnap.Settings(null, ProgressDialog.NONE.getCancelToken(), results, null, null, new MetaProfile(mp), null), mp);
        assertEquals(0.01, mp.getShift(METHYL).getPpm(), 0.003);
        assertTrue(mp.getShift(METHYL).isFixed());
        // The locked quartet keeps the default shift even though truth moved it by -0.0075 ppm.
        assertEquals(Shift.DEFAULT, mp.getShift(QUARTET));
        assertEquals(0.005, mp.getShift(new ClusterKey(LACTATE.getKey(), 0)).getPpm(), 0.003);
        assertEquals(Concentration.of(1, true), mp.getConcentration(ALANINE.getKey()));
        assertFalse(mp.containsCompound(FORMATE.getKey()));
    }
}
