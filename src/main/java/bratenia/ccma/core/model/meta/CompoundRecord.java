package bratenia.ccma.core.model.meta;

import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.values.Shift;

import java.util.TreeMap;
import java.util.TreeSet;

/**
 * What a profile holds for one compound: its concentration, the shifts and locks of its clusters,
 * and the marks a user sets (edited, star, pin, colour).
 */
public final class CompoundRecord {
    private Concentration concentration = Concentration.of(0.0);
    private final TreeMap<Integer, Shift> shifts = new TreeMap<>();
    private final TreeSet<Integer> locks = new TreeSet<>();
    private boolean edited;
    private boolean star;
    private boolean pin;
    private String color;

    public CompoundRecord() {
    }

    public CompoundRecord(CompoundRecord other) {
        concentration = other.concentration;
        shifts.putAll(other.shifts);
        locks.addAll(other.locks);
        edited = other.edited;
        star = other.star;
        pin = other.pin;
        color = other.color;
    }

    public Concentration getConcentration() {
        return concentration;
    }

    public void setConcentration(Concentration concentration) {
        this.concentration = concentration;
    }

    /**
     * The shifts by cluster index; the live map.
     */
    public TreeMap<Integer, Shift> getShifts() {
        return shifts;
    }

    /**
     * The indices of the locked clusters; the live set.
     */
    public TreeSet<Integer> getLocks() {
        return locks;
    }

    /**
     * Whether the concentration came from a fit.
     */
    public boolean isFitted() {
        return concentration.isFitted();
    }

    public boolean isEdited() {
        return edited;
    }

    public boolean isStar() {
        return star;
    }

    public void setStar(boolean star) {
        this.star = star;
    }

    public boolean isPin() {
        return pin;
    }

    public void setPin(boolean pin) {
        this.pin = pin;
    }

    /**
     * The colour as a web colour string, or null for none.
     */
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
