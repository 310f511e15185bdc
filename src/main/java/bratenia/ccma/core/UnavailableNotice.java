package bratenia.ccma.core;

import bratenia.ccma.core.ui.dialogs.Dialogs;

import javafx.stage.Window;

/**
 * The notice that batch processing is not licensed in this edition.
 */
public final class UnavailableNotice
{
    private UnavailableNotice()
    {
    }

    /** Shows the notice and waits until it is closed; may be called from any thread. */
    public static void show(Window owner)
    {
        Dialogs.showMessage(owner, "Batch processing is not licensed in this edition of the program.",
                            "Batch processing unavailable", Dialogs.INFORMATION, true);
    }
}
