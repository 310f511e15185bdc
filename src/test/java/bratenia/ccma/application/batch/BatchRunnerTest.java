/*
 * Runs each command-line batch command through BatchRunner.runCommand, passing the command name
 * followed by its arguments, against .cnx files written into a temporary folder, then reads the
 * files back to see what changed. Spectra.write draws the spectrum of the given profile at SIZE
 * points and stores that same profile, so each test knows the truth it expects. The tests cover
 * reference alignment, JCAMP export, profile cleaning, transfer between libraries and spectrum
 * summing. They also cover the SpectrumFileUtils helpers for writing doubles and for overlap
 * scores.
 */
package bratenia.ccma.application.batch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.io.cnx.CnxData;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.math.Normalizer;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.ClusterKey;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.factory.ModelFactory;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.values.Shift;
import bratenia.ccma.testutil.Spectra;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line batch commands, run as the start runs them, on .cnx files drawn from the
 * bundled library.
 */
class BatchRunnerTest {
    /**
     * Point count of every spectrum written here; the JCAMP checks count data lines against it.
     */
    private static final int SIZE = 4000;

    @TempDir
    Path dir;

    /**
     * Moves only cluster 0 of the named compound and returns the same profile, so it can be used
     * inline.
     */
    private static MetaProfile shifted(MetaProfile profile, String name, double ppm) {
        profile.setShift(new ClusterKey(Spectra.key(name), 0), Shift.of(ppm));
        return profile;
    }

    @Test
    void alignMethylGroupAlanineMovesTheReferenceOfFilesWithAlanine() throws Exception {
        // Alanine's methyl cluster is drawn 0.02 ppm from its library position.
        Path withAlanine = Spectra.write(dir.resolve("a.cnx"), SIZE,
                shifted(Spectra.profile(Map.of("Alanine", 1.0, "Lactate", 2.0)), "Alanine", 0.02));
        // This file has no Alanine, and its bytes are kept to show that the command leaves it
        // unwritten.
        Path without = Spectra.write(dir.resolve("b.cnx"), SIZE, Spectra.profile(Map.of("Lactate", 2.0)));
        byte[] untouched = Files.readAllBytes(without);

        // The arguments are the folder and the ppm the methyl group should sit at.
        BatchRunner.runCommand(new String[]{"alignMethylGroupAlanine", dir.toString(), "1.50"});

        CnxData aligned = CnxFiles.read(withAlanine);
        // the methyl doublet was drawn at 1.49 ppm; 0.01 ppm is 4 points at 400 points per ppm
        assertEquals(SIZE + 4.0, aligned.getSettings().getReference().getPosition(), 1e-9);
        // The move goes into the reference, so the cluster's own shift ends up at the default.
        assertEquals(Shift.DEFAULT, aligned.getProfile().getShift(new ClusterKey(Spectra.key("Alanine"), 0)));
        assertEquals(2.0, aligned.getProfile().getConcentration(Spectra.key("Lactate")).getValue());
        assertArrayEquals(untouched, Files.readAllBytes(without));
    }

    @Test
    void exportJcampWritesEveryCnxUnderTheFolderIntoIt() throws Exception {
        // The nested folder shows the search reaches files several levels down, and the .txt file
        // shows only .cnx files are exported.
        Files.createDirectories(dir.resolve("x/y/z"));
        Spectra.write(dir.resolve("x/y/z/deep.cnx"), SIZE, Spectra.profile(Map.of("Alanine", 1.0)));
        Spectra.write(dir.resolve("top.cnx"), SIZE, Spectra.profile(Map.of("Acetate", 1.0)));
        Files.writeString(dir.resolve("notes.txt"), "not a spectrum");

        BatchRunner.runCommand(new String[]{"exportJCAMP", dir.toString()});

        // Each export is named after its source with .jdx for .cnx and is written into the given
        // top folder, not beside its source.
        for (String name : new String[]{"deep.jdx", "top.jdx"}) {
            List<String> lines = Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8);
            assertEquals("##TITLE=" + name.replace("jdx", "cnx"), lines.get(0));
            assertTrue(lines.contains("##DATA TYPE=NMR SPECTRUM"));
            assertTrue(lines.contains("##NPOINTS=" + SIZE));
            int data = lines.indexOf("##XYDATA=(X++(Y..Y))");
            // At ten values per data line, 4000 points give 400 lines between the XYDATA header
            // and the END line.
            assertEquals(SIZE / 10, lines.size() - data - 2);
            assertEquals("##END=", lines.get(lines.size() - 1));
        }
        // the intensities come back through YFACTOR
        List<String> top = Files.readAllLines(dir.resolve("top.jdx"));
        // substring(10) drops the ten characters of "##YFACTOR=".
        double yFactor = Double.parseDouble(top.stream().filter(line -> line.startsWith("##YFACTOR=")).findFirst().get().substring(10));
        // Each data line starts with its X value, which skip(1) drops, so only Y values are
        // compared.
        double largest = top.stream().filter(line -> !line.startsWith("##")).flatMap(line -> Arrays.stream(line.split(" ")).skip(1))
                .mapToDouble(Double::parseDouble).max().getAsDouble();
        double[] spectrum = CnxFiles.read(dir.resolve("top.cnx")).getSettings().getSpectrum();
        // The largest stored Y times YFACTOR must match the spectrum's maximum to within 1e-9.
        assertEquals(Arrays.stream(spectrum).max().getAsDouble(), largest * yFactor, 1e-9);
        assertFalse(Files.exists(dir.resolve("notes.jdx")));

        // A folder without .cnx files gets no output and raises no error.
        Path empty = Files.createDirectory(dir.resolve("empty"));
        BatchRunner.runCommand(new String[]{"exportJCAMP", empty.toString()});
        assertEquals(0, empty.toFile().list().length);
    }

    @Test
    void proj273cleanProfileKeepsOnlyTheListedCompounds() throws Exception {
        // An extra compound key made for this test sits beside Alanine; after the command it is
        // the only key left.
        CompoundKey listed = new CompoundKey(UUID.fromString("84b4a2e0-b4ef-4976-a76e-37971db5bd4c"), 1, "Listed");
        MetaProfile profile = Spectra.profile(Map.of("Alanine", 1.0));
        profile.addCompound(listed);
        Path file = Spectra.write(dir.resolve("p.cnx"), SIZE, profile);

        BatchRunner.runCommand(new String[]{"proj273cleanProfile", dir.toString()});

        assertEquals(List.of(listed), List.copyOf(CnxFiles.read(file).getProfile().getCompoundKeys()));
    }

    @Test
    void transferProfileDifferentMHzWritesTheProfileUnder700Keys() throws Exception {
        // The command takes no folder argument and works on this fixed folder, so the test writes
        // its files there.
        Path folder = Paths.get("/Users/analyst/Documents/lab/Sample/Feb4_2020/");
        // Remembered so that the cleanup deletes the folder only if this test created it.
        boolean existed = Files.exists(folder);
        try {
            Files.createDirectories(folder);
        } catch (java.io.IOException e) {
            // the command's folder is fixed; where it cannot be made, the command cannot be tried
            Assumptions.abort("cannot create " + folder);
        }
        // The bundled default library is written out once unchanged as the 600 library and once
        // altered as the 700 library.
        try (InputStream pack = getClass().getResourceAsStream("/library/default.pack")) {
            String base = new String(pack.readAllBytes(), StandardCharsets.UTF_8);
            Files.writeString(folder.resolve("Sample 600.pack"), base);
            // the 700 library: Alanine under another id, its methyl centre 0.005 ppm lower
            Files.writeString(folder.resolve("700.pack"), base.replace(Spectra.key("Alanine").getId().toString(),
                    "00000000-0000-0000-0000-000000000700").replace("\"center\": 1.47,", "\"center\": 1.465,"));
            // The source has Alanine at 1.5 with its methyl moved 0.02 ppm; the target file starts
            // with an empty profile.
            Spectra.write(folder.resolve("A1_rerun.cnx"), SIZE,
                    shifted(Spectra.profile(Map.of("Alanine", 1.5)), "Alanine", 0.02));
            Spectra.write(folder.resolve("A1_700.cnx"), SIZE, new MetaProfile());

            BatchRunner.runCommand(new String[]{"transferProfileDifferentMHz"});

            MetaProfile transferred = CnxFiles.read(folder.resolve("A1_700.cnx")).getProfile();
            CompoundKey key700 = new CompoundKey(UUID.fromString("00000000-0000-0000-0000-000000000700"), 1, "Alanine");
            assertEquals(List.of(key700), List.copyOf(transferred.getCompoundKeys()));
            assertEquals(1.5, transferred.getConcentration(key700).getValue());
            // The source shift of 0.02 plus 0.005 for the lower centre gives 0.025 ppm under the
            // 700 key.
            assertEquals(0.025, transferred.getShift(new ClusterKey(key700, 0)).getPpm(), 1e-9);
        } finally {
            // Runs even when an assertion fails, so the fixed folder is left as it was found.
            for (String name : new String[]{"Sample 600.pack", "700.pack", "A1_rerun.cnx", "A1_700.cnx"}) {
                Files.deleteIfExists(folder.resolve(name));
            }
            if (!existed) {
                Files.deleteIfExists(folder);
            }
        }
    }

    @Test
    void addCnxSumsTwoSpectraAndRecomputesTheNormalization() {
        Path a = Spectra.write(dir.resolve("a.cnx"), SIZE, Spectra.profile(Map.of("Alanine", 1.0)));
        Path b = Spectra.write(dir.resolve("b.cnx"), SIZE, Spectra.profile(Map.of("Formate", 3.0)));
        Path out = dir.resolve("sum.cnx");

        // The arguments are the two inputs followed by the output path.
        BatchRunner.runCommand(new String[]{"addCnx", a.toString(), b.toString(), out.toString()});

        double[] first = CnxFiles.read(a).getSettings().getSpectrum();
        double[] second = CnxFiles.read(b).getSettings().getSpectrum();
        ProfileSettings sum = CnxFiles.read(out).getSettings();
        // Every 97th point is sampled: 0, 97, and so on up to 3977, 42 points in all.
        for (int i = 0; i < SIZE; i += 97) {
            assertEquals(first[i] + second[i], sum.getSpectrum()[i], 1e-9);
        }
        // The stored normalization must match a fresh computation on the summed spectrum, and the
        // output carries no effects.
        assertEquals(Normalizer.compute(sum.getSpectrum()), sum.getNormalization().getValue(), 1e-9);
        assertEquals(0, sum.getEffectChain().getEffects().size());
    }

    @Test
    void writeDoublesWritesEightBytesAValueAndSixteenVerbose() throws Exception {
        double[] values = {1.5, -2.0, 1e-3};
        Path plain = dir.resolve("plain.bin");
        Path verbose = dir.resolve("verbose.bin");

        SpectrumFileUtils.writeDoubleVector(values, plain);
        SpectrumFileUtils.writeDoubles(values, verbose.toString(), true);

        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(plain));
        // Three doubles at eight bytes each give 24 bytes; ByteBuffer reads big-endian by default,
        // so the second value starts at offset 8.
        assertEquals(24, data.capacity());
        assertEquals(-2.0, data.getDouble(8));
        ByteBuffer annotated = ByteBuffer.wrap(Files.readAllBytes(verbose));
        // Verbose output is 48 bytes, and the first value reads as 1.5 both little-endian at
        // offset 0 and big-endian at offset 8.
        assertEquals(48, annotated.capacity());
        assertEquals(1.5, annotated.order(ByteOrder.LITTLE_ENDIAN).getDouble(0));
        assertEquals(1.5, annotated.order(ByteOrder.BIG_ENDIAN).getDouble(8));
        // An empty array raises IllegalArgumentException, and no file is left behind.
        assertThrows(IllegalArgumentException.class,
                () -> SpectrumFileUtils.writeDoubles(new double[0], dir.resolve("empty.bin").toString(), false));
        assertFalse(Files.exists(dir.resolve("empty.bin")));
    }

    @Test
    void overlapScoresAreFullForTheCompoundsOwnSimulationAndLowerWhenShifted() {
        // 600 points per ppm at 600 MHz, so widths in Hz are widths in points
        ProfileSettings own = Spectra.empty(6000);
        Spectra.draw(own, Spectra.profile(Map.of("Lactate", 2.0)));
        ProfileSettings moved = Spectra.empty(6000);
        // Both Lactate clusters are moved 0.004 ppm, which at 600 points per ppm is 2.4 points.
        MetaProfile movedProfile = shifted(Spectra.profile(Map.of("Lactate", 2.0)), "Lactate", 0.004);
        movedProfile.setShift(new ClusterKey(Spectra.key("Lactate"), 1), Shift.of(0.004));
        Spectra.draw(moved, movedProfile);
        // A Lactate pattern given its own drawn spectrum and profile, so the overlap scores below
        // compare against its own simulation.
        Compound lactate = ModelFactory.getInstance().createPattern(Spectra.key("Lactate"));
        lactate.setSpectrum(own);
        lactate.setProfile(Spectra.profile(Map.of("Lactate", 2.0)));

        double[] full = SpectrumFileUtils.computeOverlapScores(lactate, own);
        double[] less = SpectrumFileUtils.computeOverlapScores(lactate, moved);

        // Each cluster scores 100 against its own drawing and falls below 90 once it is moved.
        assertEquals(100.0, full[0], 0.01);
        assertEquals(100.0, full[1], 0.01);
        assertTrue(less[0] < 90 && less[1] < 90, less[0] + " " + less[1]);
        // A null compound yields two zeros rather than an exception.
        assertArrayEquals(new double[]{0, 0}, SpectrumFileUtils.computeOverlapScores(null, own));
    }
}
