package bratenia.ccma.core.ui.dialogs;

import bratenia.ccma.app.AppContext;

/**
 * A task that shows a message over the main window and waits until it is closed.
 */
public class MessageTask implements Runnable
{
    private final AppContext context;
    private final String message;
    private final String title;

    public MessageTask(AppContext context, String message, String title)
    {
        this.context = context;
        this.message = message;
        this.title = title;
    }

    @Override
    public void run()
    {
        Dialogs.showMessage(context.getMainWindow(), message, title, Dialogs.INFORMATION, true);
    }
}
