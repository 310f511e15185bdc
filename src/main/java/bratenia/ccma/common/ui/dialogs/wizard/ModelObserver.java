package bratenia.ccma.common.ui.dialogs.wizard;

/**
 * Observes the state of a wizard step, such as its busy flag.
 */
public interface ModelObserver {

    /**
     * Called on the FX thread after the observed state has changed.
     */
    void update();
}
