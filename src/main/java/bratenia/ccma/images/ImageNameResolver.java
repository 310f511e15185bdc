package bratenia.ccma.images;

import java.util.Locale;

/**
 * Names the icon resource of an object after its class: the simple class name in lower case, under
 * the icons folder.
 */
public class ImageNameResolver
{
    public String resolveImageName(Object object)
    {
        return "/graphics/icons/" + object.getClass().getSimpleName().toLowerCase(Locale.ROOT) + ".png";
    }
}
