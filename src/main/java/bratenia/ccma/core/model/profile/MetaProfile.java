package bratenia.ccma.core.model.profile;

import bratenia.ccma.core.measure.Concentration;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.keys.ClusterKey;
import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.factory.ModelFactory;
import bratenia.ccma.core.model.meta.CompoundRecord;
import bratenia.ccma.core.values.Shift;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;

/**
 * The profile of a spectrum: for each compound key a record (concentration, cluster shifts and
 * locks, marks), named flags, the names of the compounds worked on, and per compound the
 * interaction data brought along when profiles are merged. Compound-typed members work through
 * the compound's key.
 */
public class MetaProfile {
    private final TreeMap<CompoundKey, CompoundRecord> records = new TreeMap<>();
    private final TreeMap<String, Boolean> flags = new TreeMap<>();
    private final TreeSet<String> compoundNames = new TreeSet<>();
    private final HashMap<CompoundKey, Map<String, Double>> interactionData = new HashMap<>();

    public MetaProfile() {
    }

    /**
     * A deep copy: later changes to either profile do not reach the other.
     */
    public MetaProfile(MetaProfile other) {
        other.records.forEach((key, record) -> records.put(key, new CompoundRecord(record)));
        flags.putAll(other.flags);
        compoundNames.addAll(other.compoundNames);
        other.interactionData.forEach((key, data) -> interactionData.put(key, new HashMap<>(data)));
        referenceConcentration = other.referenceConcentration;
    }

    private CompoundRecord record(CompoundKey key) {
        return records.computeIfAbsent(key, k -> new CompoundRecord());
    }

    /**
     * A new sorted set of the compound keys; changing it does not change the profile.
     */
    public SortedSet<CompoundKey> getCompoundKeys() {
        return new TreeSet<>(records.keySet());
    }

    /**
     * The profile's compounds, created from the library by key.
     */
    public Set<Compound> getCompounds() {
        Set<Compound> compounds = new HashSet<>();
        for (CompoundKey key : records.keySet()) {
            compounds.add(ModelFactory.getInstance().createPattern(key));
        }
        return compounds;
    }

    public int getElementCount() {
        return records.size();
    }

    public boolean containsCompound(CompoundKey key) {
        return records.containsKey(key);
    }

    public void addCompound(CompoundKey key) {
        record(key);
    }

    public void putCompound(CompoundKey key, CompoundRecord record) {
        records.put(key, new CompoundRecord(record));
    }

    public void removeCompound(CompoundKey key) {
        records.remove(key);
        interactionData.remove(key);
    }

    public void clear() {
        records.clear();
        interactionData.clear();
    }

    public CompoundRecord getRecord(CompoundKey key) {
        return records.get(key);
    }

    public void setRecord(Compound compound, CompoundRecord record) {
        putCompound(compound.getKey(), record);
    }

    /**
     * Resets the compound's record to an empty one, keeping the compound in the profile.
     */
    public void clearCompound(Compound compound) {
        records.put(compound.getKey(), new CompoundRecord());
    }

    public Concentration getConcentration(CompoundKey key) {
        CompoundRecord record = records.get(key);
        return record == null ? Concentration.of(0.0) : record.getConcentration();
    }

    public void setConcentration(CompoundKey key, Concentration concentration) {
        record(key).setConcentration(concentration);
    }

    public void setConcentration(Compound compound, Concentration concentration) {
        setConcentration(compound.getKey(), concentration);
    }

    public Shift getShift(ClusterKey key) {
        CompoundRecord record = records.get(key.getCompoundKey());
        Shift shift = record == null ? null : record.getShifts().get(key.getIndex());
        return shift == null ? Shift.DEFAULT : shift;
    }

    public void setShift(ClusterKey key, Shift shift) {
        record(key.getCompoundKey()).getShifts().put(key.getIndex(), shift);
    }

    public void setClusterMeasure(ClusterKey key, Shift shift) {
        setShift(key, shift);
    }

    public boolean isLocked(ClusterKey key) {
        CompoundRecord record = records.get(key.getCompoundKey());
        return record != null && record.getLocks().contains(key.getIndex());
    }

    public void setLocked(ClusterKey key, boolean locked) {
        if (locked) {
            record(key.getCompoundKey()).getLocks().add(key.getIndex());
        } else if (records.containsKey(key.getCompoundKey())) {
            records.get(key.getCompoundKey()).getLocks().remove(key.getIndex());
        }
    }

    public boolean isFitted(Compound compound) {
        CompoundRecord record = records.get(compound.getKey());
        return record != null && record.isFitted();
    }

    public boolean isEdited(Compound compound) {
        CompoundRecord record = records.get(compound.getKey());
        return record != null && record.isEdited();
    }

    public void forEachCompound(BiConsumer<CompoundKey, CompoundRecord> action) {
        records.forEach(action);
    }

    public void forEachCluster(BiConsumer<ClusterKey, Shift> action) {
        records.forEach((key, record) -> record.getShifts().forEach((index, shift) -> action.accept(new ClusterKey(key, index), shift)));
    }

    public void setFlag(String name, boolean value) {
        flags.put(name, value);
    }

    public void addCompoundNames(Collection<String> names) {
        compoundNames.addAll(names);
    }

    /**
     * The compound's record, for the merger; null when absent.
     */
    public CompoundRecord getProfile(CompoundKey key) {
        return getRecord(key);
    }

    public void setProfile(CompoundKey key, CompoundRecord record) {
        putCompound(key, record);
    }

    /**
     * The compound's optimised values: its cluster shifts, by cluster key.
     */
    public Map<ClusterKey, Shift> getOptimizedValues(CompoundKey key) {
        Map<ClusterKey, Shift> values = new TreeMap<>();
        CompoundRecord record = records.get(key);
        if (record != null) {
            record.getShifts().forEach((index, shift) -> values.put(new ClusterKey(key, index), shift));
        }
        return values;
    }

    public void setOptimizedValue(ClusterKey key, Shift shift) {
        setShift(key, shift);
    }

    public Map<String, Double> getInteractionData(CompoundKey key) {
        return interactionData.get(key);
    }

    public void setInteractionData(CompoundKey key, Map<String, Double> data) {
        if (data == null) {
            interactionData.remove(key);
        } else {
            interactionData.put(key, new HashMap<>(data));
        }
    }

    /**
     * The compound's key with a copy of its record (an empty one when absent), for putCompoundState.
     */
    public Map.Entry<CompoundKey, CompoundRecord> getCompoundState(CompoundKey key) {
        CompoundRecord record = records.get(key);
        return Map.entry(key, record == null ? new CompoundRecord() : new CompoundRecord(record));
    }

    public void putCompoundState(Map.Entry<CompoundKey, CompoundRecord> state) {
        putCompound(state.getKey(), state.getValue());
    }

    private double referenceConcentration;

    /**
     * The reference concentration in mM of the spectrum the concentrations were measured against;
     * 0 when not known.
     */
    public double getReferenceConcentration() {
        return referenceConcentration;
    }

    public void setReferenceConcentration(double referenceConcentration) {
        this.referenceConcentration = referenceConcentration;
    }
}
