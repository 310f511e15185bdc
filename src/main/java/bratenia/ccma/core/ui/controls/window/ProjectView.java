/*
 * Draws the processor's current spectrum on a canvas that is resized to fill this region. It
 * redraws on every layout pass and on every processor change event. On each event it also copies
 * the processor's lock state into the busy property, which picks the mouse cursor. Each draw
 * starts from a white fill, so nothing from an earlier spectrum is left behind.
 */
package bratenia.ccma.core.ui.controls.window;

import bratenia.ccma.app.Processor;
import bratenia.ccma.common.ui.util.LayoutSpacing;
import bratenia.ccma.core.measure.Unit;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.utils.format.Numbers;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

/**
 * Draws the open spectrum (processed, so a baseline correction is seen) as a line, highest ppm on
 * the left, with its zero line. It is busy while work on the spectrum holds the processor's lock.
 */
public class ProjectView extends Region
{
    private final Processor processor;
    private final Canvas canvas = new Canvas();
    private final BooleanProperty busy = new SimpleBooleanProperty(this, "busy");

    public ProjectView(Processor processor)
    {
        this.processor = processor;
        getChildren().add(canvas);
        setFocusTraversable(true);
        setMinSize(0, 0);
        // The cursor follows busy through a binding, so nothing has to set it by hand.
        cursorProperty().bind(Bindings.when(busy).then(Cursor.WAIT).otherwise(Cursor.DEFAULT));
        processor.addListener(() ->
        {
            busy.set(processor.isLocked());
            draw();
        });
    }

    /** True while the processor is locked. */
    public BooleanProperty busyProperty()
    {
        return busy;
    }

    @Override
    protected void layoutChildren()
    {
        canvas.setWidth(getWidth());
        canvas.setHeight(getHeight());
        draw();
    }

    private void draw()
    {
        double width = canvas.getWidth();
        double height = canvas.getHeight();
        double margin = LayoutSpacing.em(2);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, width, height);
        gc.setFill(Color.GRAY);
        gc.setTextBaseline(VPos.CENTER);

        ProfileSettings profile = processor.getProfile();
        double[] points = profile == null ? null : profile.getSpectrum();
        // Fewer than two points would make xScale below divide by zero. A canvas no wider or
        // taller than both margins leaves no room to plot. In both cases, and with no profile,
        // only the hint is drawn.
        if (points == null || points.length < 2 || width <= 2 * margin || height <= 2 * margin)
        {
            gc.setTextAlign(TextAlignment.CENTER);
            gc.fillText("Open a spectrum with File > Open spectrum", width / 2, height / 2);
            return;
        }

        // Starting both bounds at 0 keeps the zero line inside the plot, even for a spectrum that
        // is all positive or all negative.
        double min = 0;
        double max = 0;
        for (double value : points)
        {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        // min ≤ 0 ≤ max, so max == min only for an all-zero spectrum; the divisor 1 then avoids
        // dividing by zero. For min = -2 and max = 8 on a 300-pixel plot height, yScale = 30: the
        // value 8 lands on the top margin and -2 on the bottom margin.
        double yScale = (height - 2 * margin) / (max > min ? max - min : 1);
        double xScale = (width - 2 * margin) / (points.length - 1);
        // The value v is drawn at zeroY - v * yScale.
        double zeroY = height - margin + min * yScale;

        gc.setStroke(Color.LIGHTGRAY);
        gc.strokeLine(margin, zeroY, width - margin, zeroY);
        gc.setTextAlign(TextAlignment.LEFT);
        gc.fillText(Numbers.format(profile.convert(Unit.PTS, Unit.PPM, 0), 2) + " ppm", margin, height - margin / 2);
        gc.setTextAlign(TextAlignment.RIGHT);
        gc.fillText(Numbers.format(profile.convert(Unit.PTS, Unit.PPM, points.length - 1), 2) + " ppm", width - margin,
                    height - margin / 2);

        // One vertical stroke per pixel column, from the lowest to the highest point in it, so a
        // spectrum of many thousand points draws quickly and no peak is lost.
        gc.setStroke(Color.rgb(23, 150, 211));
        gc.beginPath();
        int first = 0;
        for (int column = 0; first < points.length; column++)
        {
            // xScale is pixels per point. For 1001 points across 500 pixels, xScale = 0.5: column
            // 0 covers points 0..1 and column 1 covers 2..3. With more pixels than points, the
            // clamp to first still moves at least one point per column.
            int last = Math.max(first, Math.min(points.length - 1, (int) Math.ceil((column + 1) / xScale) - 1));
            double low = points[first];
            double high = points[first];
            for (int i = first; i <= last; i++)
            {
                low = Math.min(low, points[i]);
                high = Math.max(high, points[i]);
            }
            double x = margin + first * xScale;
            if (first == 0)
            {
                // Starts the path at the first point, so the first stroke does not come from an
                // earlier position.
                gc.moveTo(x, zeroY - points[0] * yScale);
            }
            gc.lineTo(x, zeroY - low * yScale);
            gc.lineTo(x, zeroY - high * yScale);
            first = last + 1;
        }
        gc.stroke();
    }
}
