package bratenia.ccma.core.ui.controls;

import javafx.scene.control.Tooltip;

/**
 * The program's tooltip; callers give it its style.
 */
public class StyledTooltip extends Tooltip
{
    public StyledTooltip(String text)
    {
        super(text);
    }
}
