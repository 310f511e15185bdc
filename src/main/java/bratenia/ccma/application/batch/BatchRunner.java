/*
 * Runs one of several batch commands chosen by args[0], each of which reads CNX files through
 * CnxFiles, changes their settings or profile, and writes the result out. Every command name is
 * tested in its own if statement, so the tests do not depend on earlier matches. Most commands
 * read args[1] as a folder searched by SpectrumFileUtils.findCnxFiles. Most commands also build a
 * ProfileSettings copy from the file's settings and call update(false, true) on it before reading
 * spectra or scale values. Files written back as CNX keep the metadata they were read with.
 */
package bratenia.ccma.application.batch;

import bratenia.ccma.core.io.cnx.CnxData;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.math.Normalizer;
import bratenia.ccma.core.model.meta.CompoundRecord;
import bratenia.ccma.core.values.Shift;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.ClusterKey;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.factory.ModelFactory;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.Normalization;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.export.spectrum.text.jcamp.JcampWriter;
import bratenia.utils.files.FileUtils;
import bratenia.utils.format.Numbers;
import bratenia.utils.logging.Log;

import com.google.common.collect.Maps;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.SortedSet;

/**
 * Holds only static entry points; the private constructor keeps it from being instantiated.
 */
public final class BatchRunner {
    private BatchRunner() {
    }

    /**
     * args[0] must name a command, and the meaning of the remaining positions depends on that
     * command; an empty array fails at args[0] before any command runs.
     */
    public static void runCommand(final String args[]) {
        assert args != null;

        // Moves each file's chemical shift reference so that the first cluster of the compound
        // named Alanine lands on the value given in args[2]; only the top folder level is
        // searched.
        if (args[0].compareTo("alignMethylGroupAlanine") == 0) {
            final int maxDepth = 1;
            final SortedSet<Path> paths = SpectrumFileUtils.findCnxFiles(args[1], maxDepth);

            //target position of alanine methyl
            final double targetPTS = Double.parseDouble(args[2]);

            for (final Path path : paths) {
                Log.info("loading " + FileUtils.getFileName(path).toString());
                CnxData cnx = CnxFiles.read(path);

                ProfileSettings settings = new ProfileSettings(cnx.getSettings());
                MetaProfile profile = cnx.getProfile();
                // Called on the settings copy before it is bound to the pattern and before its
                // points-per-ppm scale and reference are read.
                settings.update(false, true);

                final ModelFactory modelFactory = ModelFactory.getInstance();
                Compound alaninePattern = null;
                boolean foundAlanine = false;
                SortedSet<CompoundKey> compoundIds = profile.getCompoundKeys();
                for (final CompoundKey compoundId : compoundIds) {
                    // A pattern is built for every key tried, but only the first one whose name
                    // matches Alanine case-insensitively is bound to the settings and profile; the
                    // loop stops there, and files without such a compound are left unwritten.
                    alaninePattern = modelFactory.createPattern(compoundId);
                    if ("Alanine".equalsIgnoreCase(compoundId.getName())) {
                        alaninePattern.setSpectrum(settings);
                        alaninePattern.setProfile(profile);
                        foundAlanine = true;
                        break;
                    }
                }

                if (foundAlanine) {
                    // The difference is in ppm and is turned into points with the points-per-ppm
                    // scale; for example, a target of 1.48, a centre of 1.46 and 600 points per
                    // ppm give 0.02 × 600 = 12 points.
                    final double ppmDiff = (targetPTS - alaninePattern.getClusterCenter(0));
                    double diffPTS = settings.getPointsPerPpm() * ppmDiff;
                    Log.info("will move CSI by " + Numbers.format(diffPTS, 4) + " PTS");

                    final double originalReferencePosition = settings.getReference().getPosition();
                    // The reference position, held in points, is shifted by that amount in the
                    // same direction as the required correction.
                    settings.setReference(settings.getReference().withPosition(originalReferencePosition + diffPTS));

                    // After the reference move, the stored measure of Alanine's first cluster is
                    // reset to Shift.DEFAULT and the source file is overwritten in place.
                    profile.setClusterMeasure(new ClusterKey(alaninePattern.getKey(), 0), Shift.DEFAULT);
                    CnxFiles.write(path, new CnxData(cnx.getMetadata(), settings, profile));
                }
            }
        }

        // Writes a JCAMP .jdx file for each CNX file found up to four folder levels deep; every
        // output goes directly into the args[1] folder and is named after the source file's base
        // name, not placed beside its source.
        if (args[0].compareTo("exportJCAMP") == 0) {
            Log.info("exportJCAMP........");

            final int maxDepth = 4;
            final SortedSet<Path> paths = SpectrumFileUtils.findCnxFiles(args[1], maxDepth);

            for (final Path path : paths) {
                Log.info("loading " + FileUtils.getFileName(path).toString());
                CnxData cnx = CnxFiles.read(path);

                ProfileSettings settings = new ProfileSettings(cnx.getSettings());
                settings.update(false, true);

                final String fileName = FileUtils.removeExtension(FileUtils.getFileName(path)).toString();

                Path out = Paths.get(args[1] + "/" + fileName + ".jdx");
                // A failure on one file is logged and the loop moves on to the next;
                // try-with-resources closes the writer in either case.
                try (final Writer jcampFileWriter = Files.newBufferedWriter(out, StandardCharsets.UTF_8)) {
                    JcampWriter.write(jcampFileWriter, settings, path);
                } catch (final Throwable t) {
                    Log.error("Encountered an error", t);
                }
            }
        }

        // Rewrites each top-level CNX file so that its profile keeps only the compounds whose id
        // string is in the fixed set below; the metadata and a copy of the settings are written
        // back with it.
        if (args[0].compareTo("proj273cleanProfile") == 0) {
            final int maxDepth = 1;
            final SortedSet<Path> paths = SpectrumFileUtils.findCnxFiles(args[1], maxDepth);
            final HashSet includeCompoundIds = new HashSet(Arrays.asList("84b4a2e0-b4ef-4976-a76e-37971db5bd4c",
                    "54e68aa1-76ec-4458-a0ea-1c69cf93f7e1",
                    "6ffff007-50d1-48f6-91db-63f9acf8e7ce",
                    "f2ac982e-0271-43ad-aef5-ce7c4a8ca5b0",
                    "af3d599a-6828-4b15-a51a-2fc8aa6ce9c8",
                    "0a9fbfa4-8c03-4d56-81d8-b164ab648238",
                    "cbcdbd72-9d1b-49fc-b56a-f575db6fdc34",
                    "dffe5979-2e0a-4ca2-adc8-95707bc391a0",
                    "05427dbf-c877-4fb7-8eb8-7a40eb1b0d61",
                    "ef3f1039-92a1-44ab-93a8-ea12e236b6dc",
                    "ad950ea4-de3e-4a52-9a4a-493eafb164ea"));

            for (final Path path : paths) {
                CnxData cnx = CnxFiles.read(path);

                Log.info("processing " + path.toString());
                ProfileSettings settings = new ProfileSettings(cnx.getSettings());
                MetaProfile profile = cnx.getProfile();
                // Starts from a copy of the profile emptied with clear(); matching keys are added
                // back through addCompound, which receives only the key and not the source record.
                final MetaProfile cleanedProfile = new MetaProfile(profile);
                cleanedProfile.clear();

                profile.forEachCompound((final CompoundKey compoundKey, final CompoundRecord value) -> {
                    // Ids are compared by their string form, so they must match the listed text
                    // exactly.
                    if (includeCompoundIds.contains(compoundKey.getId().toString())) {
                        cleanedProfile.addCompound(compoundKey);
                    }
                });

                CnxFiles.write(path, new CnxData(cnx.getMetadata(), settings, cleanedProfile));
            }
        }
            // Maps a profile fitted against one pack of patterns onto a second pack, matching
            // compounds by name, then stores the result in another CNX file in the same folder;
            // the paths are fixed in the code and no argument after args[0] is read.
            if (args[0].compareTo("transferProfileDifferentMHz") == 0) {
                Log.info("in transferProfileDifferentMHz");

                String folder = "/Users/analyst/Documents/lab/Sample/Feb4_2020/";
                Path path = Paths.get(folder + "A1_rerun.cnx");
                CnxData cnx = CnxFiles.read(path);
                final ProfileSettings settings = new ProfileSettings(cnx.getSettings());
                final MetaProfile profile = cnx.getProfile();

                List<Compound> allMixPatterns = SpectrumFileUtils.loadPackFile(folder + "Sample 600.pack");
                // Base patterns are bound to both the settings and the loaded profile, while the
                // second pack is bound to the settings alone, so the shifts computed later compare
                // a profile-bound centre with an unbound one.
                allMixPatterns.forEach((final Compound pattern) -> {
                    pattern.setSpectrum(settings);
                    pattern.setProfile(profile);
                });

                List<Compound> allMixPatterns700 = SpectrumFileUtils.loadPackFile(folder + "700.pack");
                allMixPatterns700.forEach((final Compound pattern) -> {
                    pattern.setSpectrum(settings);
                });

                MetaProfile cleanedProfile = new MetaProfile();

                // Compound names link the two packs: each name in the second pack maps to its key,
                // and a later duplicate name overwrites the earlier entry.
                final HashMap<String, CompoundKey> packName2KeyMap = Maps.newHashMap();

                allMixPatterns700.forEach((final Compound pattern) -> {
                    packName2KeyMap.put(pattern.getName(), pattern.getKey());
                });

                final HashMap<CompoundKey, Compound> key2PatternBaseMHzMap = Maps.newHashMap();
                allMixPatterns.forEach((final Compound pattern) -> {
                    key2PatternBaseMHzMap.put(pattern.getKey(), pattern);
                });

                final HashMap<CompoundKey, Compound> key2Pattern700Map = Maps.newHashMap();
                allMixPatterns700.forEach((final Compound pattern) -> {
                    key2Pattern700Map.put(pattern.getKey(), pattern);
                });

                //transfer compounds
                profile.forEachCompound((final CompoundKey compoundKey, final CompoundRecord value) -> {
                    // Each compound record moves to the key of the same-named compound in the
                    // second pack; names with no match are logged and left out of the new profile.
                    final CompoundKey otherKey = packName2KeyMap.get(compoundKey.getName());
                    if (otherKey != null) {
                        cleanedProfile.putCompound(otherKey, value);
                    } else {
                        Log.info(" did not find " + compoundKey.getName());
                    }
                });

                profile.forEachCluster((final ClusterKey clusterKey, final Shift measure) -> {
                    final int clusterIndex = clusterKey.getClusterIndex();
                    CompoundKey key = clusterKey.getCompoundKey();
                    Compound basePattern = key2PatternBaseMHzMap.get(key);
                    CompoundKey otherKey = packName2KeyMap.get(key.getName());
                    if (otherKey != null) {
                        Compound other700Pattern = key2Pattern700Map.get(otherKey);

                        // A cluster index beyond the base pattern's cluster count is logged, and
                        // processing of this cluster continues.
                        if (clusterIndex > basePattern.getClusterCount() - 1) {
                            Log.info("error reading cluster ID " + clusterIndex + " of " + basePattern.getName());
                        }

                        //transfer ref shifts
                        final double refShift = basePattern.getClusterCenter(clusterIndex) - other700Pattern.getClusterCenter(clusterIndex);
                        // The stored shift is the base centre minus the second-pack centre for the
                        // same cluster index; for example, 3.05 − 3.02 gives Shift.of(0.03).
                        cleanedProfile.setClusterMeasure(new ClusterKey(otherKey, clusterIndex), Shift.of(refShift));
                    }
                });

                // The target file is read only so that its own metadata and settings can be
                // reused; its profile is replaced by the transferred one.
                path = Paths.get(folder + "A1_700.cnx");
                cnx = CnxFiles.read(path);

                CnxFiles.write(path, new CnxData(cnx.getMetadata(), cnx.getSettings(), cleanedProfile));
            }
        // Adds the spectra of the CNX files named in args[1] and args[2] point by point and writes
        // the sum to args[3], taking the metadata and profile from the second file.
        if (args[0].compareTo("addCnx") == 0) {

            double[] sumSpec = null;
            CnxData cnxOutput = null;
            ProfileSettings referenceSettings = null;
            for (int i = 1; i <= 2; i++) {
                Path currentPath = Paths.get(args[i]);
                CnxData currentCnx = CnxFiles.read(currentPath);
                cnxOutput = currentCnx;
                Log.info("reading " + currentPath.toString());
                referenceSettings = new ProfileSettings(currentCnx.getSettings());
                referenceSettings.update(false, true);
                if (i == 1) {
                    // The first file's spectrum array serves as the running sum and is added into
                    // in place; the second spectrum must be no longer than the first.
                    sumSpec = referenceSettings.getSpectrum();
                } else {
                    double[] subSpect = referenceSettings.getSpectrum();
                    for (int k = 0; k < subSpect.length; k++) {
                        sumSpec[k] += subSpect[k];
                    }
                }
            }

            // referenceSettings belongs to the second file at this point, so its other settings
            // carry over to the output; the normalization is recomputed from the summed spectrum
            // and update runs again.
            referenceSettings.setSpectrum(sumSpec);
            referenceSettings.setNormalization(Normalization.of(Normalizer.compute(sumSpec)));
            referenceSettings.update(false, true);
            referenceSettings.setProcessingStep(null);

            //save the summed spectrum
            Path currentPath = Paths.get(args[3]);
            CnxFiles.write(currentPath, new CnxData(cnxOutput.getMetadata(), referenceSettings, cnxOutput.getProfile()));
        }
    }
}
