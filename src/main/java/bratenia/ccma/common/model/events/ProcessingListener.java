package bratenia.ccma.common.model.events;

/**
 * Listens for changes of a wizard model's properties.
 */
@FunctionalInterface
public interface ProcessingListener {

    /**
     * Called on the FX thread after a property the listener subscribed to has changed.
     *
     * @param model the model that changed
     */
    void modelChanged(Object model);
}
