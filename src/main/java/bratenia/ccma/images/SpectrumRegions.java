package bratenia.ccma.images;

import bratenia.ccma.core.measure.Unit;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.utils.range.Interval;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Regions of a spectrum: unit conversion of an interval, and the parts of the point array that
 * hold no measurement.
 */
public final class SpectrumRegions {

    private SpectrumRegions() {
    }

    /**
     * The interval with both ends converted between ppm and points on the given spectrum.
     */
    public static Interval convert(Interval interval, Unit from, Unit to, ProfileSettings settings) {
        return new Interval(settings.convert(from, to, interval.getStart()), settings.convert(from, to, interval.getEnd()));
    }

    /**
     * The runs of points at either end of the spectrum that the measurement did not sweep (raw
     * points that are exactly zero), as ppm intervals from the first to the last point of each
     * run; empty when the whole spectrum was measured. The collection is new and may be added to.
     */
    public static Collection<Interval> getNonSweptRegions(ProfileSettings settings) {
        double[] raw = settings.getRawSpectrum();
        Collection<Interval> regions = new ArrayList<>();
        int first = 0;
        while (first < raw.length && raw[first] == 0.0) {
            first++;
        }
        int last = raw.length - 1;
        while (last >= first && raw[last] == 0.0) {
            last--;
        }
        if (first > 0) {
            regions.add(convert(new Interval(0, first - 1), Unit.PTS, Unit.PPM, settings));
        }
        if (last < raw.length - 1 && last >= first) {
            regions.add(convert(new Interval(last + 1, raw.length - 1), Unit.PTS, Unit.PPM, settings));
        }
        return regions;
    }
}
