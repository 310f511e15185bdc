package bratenia.ccma.common.ui.dialogs.wizard;

/**
 * A {@link ModelObserver} that a step writes as an anonymous class.
 */
public interface ModelListener extends ModelObserver {
}
