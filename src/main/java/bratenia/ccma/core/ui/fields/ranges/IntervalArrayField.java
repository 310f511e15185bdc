package bratenia.ccma.core.ui.fields.ranges;

import bratenia.utils.range.Interval;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.TextField;

/**
 * A text field for a list of ppm intervals, written as "start-end" entries separated by commas,
 * such as "0.5-1.0, 4.7-4.9". Once the FX toolkit has started, it may be created and read off the
 * FX thread as long as it is not shown, so batch code can use it to read interval text.
 */
public class IntervalArrayField extends TextField {
    private static final String NUMBER = "([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)";
    private static final Pattern ENTRY = Pattern.compile("\\s*" + NUMBER + "\\s*-\\s*" + NUMBER + "\\s*");

    /**
     * @param initial the intervals shown at first
     * @param defaultInterval shown as the example while the field is empty
     */
    public IntervalArrayField(Interval[] initial, Interval defaultInterval) {
        setPromptText("e.g. " + defaultInterval.toShortString());
        List<String> entries = new ArrayList<>();
        for (Interval interval : initial) {
            entries.add(interval.toShortString());
        }
        setText(String.join(", ", entries));
    }

    /**
     * The intervals written in the field, in their order; entries that are not "start-end" are
     * left out.
     */
    public Interval[] getValue() {
        List<Interval> intervals = new ArrayList<>();
        String text = getText() == null ? "" : getText();
        for (String entry : text.split("[,;]")) {
            Matcher matcher = ENTRY.matcher(entry);
            if (matcher.matches()) {
                intervals.add(new Interval(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2))));
            }
        }
        return intervals.toArray(new Interval[0]);
    }
}
