package bratenia.ccma.app;

import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.utils.fx.FxThread;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the spectrum open in the window and the locks of the work running on it. Listeners hear of
 * every change (a new or updated spectrum, a lock taken or released) on the FX thread.
 */
public class Processor
{
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> locks = new HashSet<>();
    private volatile ProfileSettings profile;
    private volatile Path source;

    /** The open spectrum, or null when none is open. */
    public ProfileSettings getProfile()
    {
        return profile;
    }

    /** The file the open spectrum came from, or null. */
    public Path getSource()
    {
        return source;
    }

    /** Opens a spectrum (null closes it) read from the given file, and processes it. */
    public void setProfile(ProfileSettings profile, Path source)
    {
        this.profile = profile;
        this.source = source;
        update();
    }

    /** Runs the open spectrum through its effect chain again and tells the listeners. */
    public void update()
    {
        ProfileSettings current = profile;
        if (current != null)
        {
            current.update(false, true);
        }
        fireChanged();
    }

    /** Marks the spectrum as being worked on by the named task. */
    public void lock(String name)
    {
        synchronized (locks)
        {
            locks.add(name);
        }
        fireChanged();
    }

    public void unlock(String name)
    {
        synchronized (locks)
        {
            locks.remove(name);
        }
        fireChanged();
    }

    /** Whether any task is working on the spectrum. */
    public boolean isLocked()
    {
        synchronized (locks)
        {
            return !locks.isEmpty();
        }
    }

    /** Adds a listener run on the FX thread after each change. */
    public void addListener(Runnable listener)
    {
        listeners.add(listener);
    }

    private void fireChanged()
    {
        FxThread.runAndWait(() -> listeners.forEach(Runnable::run));
    }
}
