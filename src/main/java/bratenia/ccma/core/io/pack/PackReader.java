/*
 * Parses a .pack JSON list into compounds in two steps: Gson fills the private entry classes field
 * by field, then read(Reader) copies each entry into ClusteredCompound's PeakData and ClusterData
 * and builds the compound's key. read(Path) only opens the file as UTF-8 and rethrows an
 * IOException as UncheckedIOException.
 */
package bratenia.ccma.core.io.pack;

import bratenia.ccma.core.model.compound.ClusteredCompound;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.CompoundKey;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads a .pack file: a JSON list of compounds, each with id, version, name and clusters; a cluster
 * has its centre, its search window (lower, upper) and its peaks (ppm, height in protons, width in
 * Hz).
 */
public final class PackReader {
    /**
     * Field names must match the JSON keys, since Gson binds them by name; width stays in Hz here
     * and is turned into ppm later, when the compound divides it by the spectrum frequency.
     */
    private static final class PeakEntry {
        double ppm;
        double height;
        double width;
    }

    private static final class ClusterEntry {
        double center;
        double lower;
        double upper;
        /**
         * Gson builds entries through their no-argument constructor, so an absent "peaks" key
         * leaves this empty list in place and the cluster is read with no peaks.
         */
        List<PeakEntry> peaks = new ArrayList<>();
    }

    private static final class CompoundEntry {
        String id;
        long version;
        String name;
        List<ClusterEntry> clusters = new ArrayList<>();
    }

    private PackReader() {
    }

    public static List<Compound> read(Path path) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return read(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<Compound> read(Reader reader) {
        // The anonymous TypeToken keeps the element type List<CompoundEntry>, which a plain
        // List.class would lose.
        List<CompoundEntry> entries = new Gson().fromJson(reader, new TypeToken<List<CompoundEntry>>() { }.getType());
        List<Compound> compounds = new ArrayList<>();
        for (CompoundEntry entry : entries) {
            List<ClusteredCompound.ClusterData> clusters = new ArrayList<>();
            for (ClusterEntry cluster : entry.clusters) {
                List<ClusteredCompound.PeakData> peaks = new ArrayList<>();
                for (PeakEntry peak : cluster.peaks) {
                    peaks.add(new ClusteredCompound.PeakData(peak.ppm, peak.height, peak.width));
                }
                clusters.add(new ClusteredCompound.ClusterData(cluster.center, cluster.lower, cluster.upper, peaks));
            }
            // UUID.fromString throws IllegalArgumentException on a malformed id and
            // NullPointerException on a missing one, and neither read method catches it; version
            // and name go into the key unchanged.
            compounds.add(new ClusteredCompound(new CompoundKey(UUID.fromString(entry.id), entry.version, entry.name), clusters));
        }
        return compounds;
    }
}
