package bratenia.ccma.common.ui.dialogs.wizard;

import bratenia.ccma.common.model.events.ProcessingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The state a wizard's steps share. Subclasses fire a property when it changes; each listener
 * hears the properties it subscribed to, or all of them when it named none.
 */
public abstract class ModelBase {

    private final Map<ProcessingListener, Set<Object>> listeners = new LinkedHashMap<>();

    /**
     * @param listener the listener to add
     * @param properties the properties it hears; none means every property
     */
    public void addListener(ProcessingListener listener, Object... properties) {
        listeners.put(listener, new HashSet<>(Arrays.asList(properties)));
    }

    public void removeListener(ProcessingListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners of this property, and those that hear every property, of a change.
     * Called on the FX thread.
     *
     * @param property the property that changed
     */
    protected void fireChanged(Object property) {
        // A copy, so a listener may add or remove listeners while it is told.
        for (Map.Entry<ProcessingListener, Set<Object>> entry : new ArrayList<>(listeners.entrySet())) {
            if (entry.getValue().isEmpty() || entry.getValue().contains(property)) {
                entry.getKey().modelChanged(this);
            }
        }
    }

    /**
     * Returns the model to its starting state. The base holds no state of its own besides the
     * listeners, which stay; it tells every one of them that the model changed.
     */
    public void reset() {
        for (ProcessingListener listener : new ArrayList<>(listeners.keySet())) {
            listener.modelChanged(this);
        }
    }

    /**
     * @return a few lines describing the model's state, written to the log when the wizard
     *         finishes
     */
    public abstract String describe();
}
