package bratenia.ccma.common.ui.util;

/**
 * Sizes of the layout, in pixels, derived from the base font size so that spacing follows the text.
 */
public final class LayoutSpacing
{
    /** The base font size in pixels. */
    public static final double FONT_SIZE = 13.0;

    /** How much larger than at the base font size the layout is drawn. */
    public static final double scaleFactor = 1.0;

    /** The side of a small icon in pixels. */
    public static final int iconSize = 16;

    private LayoutSpacing()
    {
    }

    /** Returns the given number of font heights (em) in pixels, e.g. em(0.5) is 6.5 at 13 pixels. */
    public static double em(double ems)
    {
        return ems * FONT_SIZE * scaleFactor;
    }

    /** The same as {@link #em(double)}. */
    public static double scale(double ems)
    {
        return em(ems);
    }

    /** The same as {@link #em(double)}. */
    public static double scaled(double ems)
    {
        return em(ems);
    }
}
