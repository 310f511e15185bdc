package bratenia.ccma.testutil;

import bratenia.ccma.core.calc.curves.shapes.PeakShape;
import bratenia.ccma.core.calc.curves.shapes.PeakShapeRenderer;
import bratenia.ccma.core.io.cnx.CnxData;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.measure.Unit;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.factory.ModelFactory;
import bratenia.ccma.core.model.library.Catalogs;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds test spectra from the bundled library: 0 to 10 ppm on the given number of points at 600
 * MHz, with library compounds drawn at given concentrations.
 */
public final class Spectra {
    private Spectra() {
    }

    /**
     * An empty spectrum of size points covering 10 ppm (0 ppm at the last point), normalization 1.
     */
    public static ProfileSettings empty(int size) {
        ProfileSettings settings = new ProfileSettings();
        settings.setSpectrum(new double[size]);
        settings.setPointsPerPpm(size / 10.0);
        settings.setReference(new ProfileSettings.Reference(size, 1.0, 600.0));
        settings.update(false, true);
        return settings;
    }

    public static CompoundKey key(String name) {
        return Catalogs.getCatalog().find(name).getKey();
    }

    /**
     * Adds the compounds of the profile, at the profile's concentrations and shifts, to the raw
     * points, and processes them.
     */
    public static void draw(ProfileSettings settings, MetaProfile profile) {
        double[] points = settings.getRawSpectrum().clone();
        for (CompoundKey key : profile.getCompoundKeys()) {
            Compound compound = ModelFactory.getInstance().createPattern(key);
            compound.setSpectrum(settings);
            compound.setProfile(profile);
            List<PeakShape> shapes = new ArrayList<>();
            for (int c = 0; c < compound.getClusterCount(); c++) {
                for (int p = 0; p < compound.getPeakCount(c); p++) {
                    shapes.add(PeakShape.create(settings.getHeightScale() * compound.getPeakHeight(c, p),
                            settings.convert(Unit.PPM, Unit.PTS, compound.getPeakPosition(c, p)),
                            settings.getWidthScale() * compound.getPeakWidth(c, p)));
                }
            }
            new PeakShapeRenderer(shapes.toArray(new PeakShape[0])).render(false, new double[][]{points});
        }
        settings.setSpectrum(points);
        settings.update(false, true);
    }

    /**
     * A profile of the named compounds at the given concentrations in mM.
     */
    public static MetaProfile profile(Map<String, Double> concentrations) {
        MetaProfile profile = new MetaProfile();
        concentrations.forEach((name, value) -> profile.setConcentration(key(name), Concentration.of(value)));
        return profile;
    }

    /**
     * Writes a .cnx holding the spectrum drawn from the profile.
     */
    public static Path write(Path path, int size, MetaProfile profile) {
        ProfileSettings settings = empty(size);
        draw(settings, profile);
        CnxFiles.write(path, new CnxData(Map.of("sample", path.getFileName().toString()), settings, profile));
        return path;
    }
}
