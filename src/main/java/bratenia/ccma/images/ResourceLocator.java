package bratenia.ccma.images;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds resources by name: a class-path resource (an icon path) or a URL.
 */
public final class ResourceLocator
{
    private ResourceLocator()
    {
    }

    /**
     * @param name A class-path resource name (with or without its leading "/") or a URL string.
     * @return The resource's URL, or null when there is no such class-path resource.
     */
    public static URL findResource(String name)
    {
        if (name.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*"))
        {
            try
            {
                return new URL(name);
            }
            catch (MalformedURLException e)
            {
                return null;
            }
        }
        return ResourceLocator.class.getResource(name.startsWith("/") ? name : "/" + name);
    }
}
