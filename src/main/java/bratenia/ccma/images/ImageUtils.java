package bratenia.ccma.images;

import bratenia.ccma.app.Messages;
import bratenia.ccma.common.ui.util.LayoutSpacing;
import bratenia.ccma.application.ApplicationInfo;
import bratenia.ccma.application.context.ApplicationHolder;
import bratenia.utils.logging.Log;
import bratenia.utils.concurrent.FxTask;

import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;

/**
 * Static helpers for loading, caching and decorating images; the class cannot be instantiated.
 */
public final class ImageUtils
{
    //--------------------------------------------------------------------------------------------------//
    // Definitions
    //--------------------------------------------------------------------------------------------------//

    /**
     * A consistent brand color for curation's branding purposes.
     */
    private static final Color brandColor = Color.rgb(23, 150, 211);

    /**
     * The place holder image we use for situations where an image was not specified.
     */
    public static final Image placeholderImage = createPlaceholderImage();

    /**
     * Image name resolver used when loading images from objects.
     */
    private static final ImageNameResolver imageNameResolver = new ImageNameResolver();

    /**
     * Image cache to speed up loading of images.
     */
    private final static Map imageCache = Collections.synchronizedMap(new WeakHashMap<String, Image>());

    /**
     * The font used for the wordmark.
     */
    private static Font wordmarkFont = null;

    //--------------------------------------------------------------------------------------------------//
    // Construction
    //--------------------------------------------------------------------------------------------------//

    private ImageUtils()
    {
        // Throwing here also stops instantiation by reflection, not just from outside the class.
        throw new UnsupportedOperationException();
    }

    /**
     * Runs while the class is being initialized, because placeholderImage is assigned in a static
     * field initializer. It must not use imageNameResolver or imageCache: those are declared later
     * and are still null at that point.
     */
    private static final Image createPlaceholderImage()
    {
        return (Image) new FxTask()
        {
            protected Image render()
            {
                double size = 1.0 * LayoutSpacing.iconSize;

                // Draw a canvas with a red X against a transparent background
                Canvas canvas = new Canvas(size, size);
                GraphicsContext gc = canvas.getGraphicsContext2D();
                gc.setStroke(Color.RED);
                // The stroke width scales with the layout, e.g. 3.0 at scaleFactor 1.0 and 6.0 at
                // 2.0, so the X keeps the same weight relative to the icon size.
                gc.setLineWidth(3.0 * LayoutSpacing.scaleFactor);
                gc.strokeLine(0, 0, size, size);
                gc.strokeLine(size, 0, 0, size);
                SnapshotParameters params = new SnapshotParameters();
                params.setFill(Color.TRANSPARENT);

                // Copy the snapshot so the returned image does not depend on the canvas
                Image image = canvas.snapshot(params, null);
                return new WritableImage(image.getPixelReader(), (int)image.getWidth(), (int)image.getHeight());
            }

            // execute() yields an Object, so the caller casts the render() result back to Image.
            @Override
            protected Object call()
            {
                return render();
            }
        }.execute();
    }

    //--------------------------------------------------------------------------------------------------//
    // Methods
    //--------------------------------------------------------------------------------------------------//

    /**
     * Loads an image from the specified name/URL and converts it to /graphics resource lookup if this
     * is specified into a URL and then tries to load it as such. This uses a simple in-memory cache for
     * speeding up image loads.
     *
     * @param name  The name of the image, which may be a URL or a /graphics path.
     *
     * @return  The image; a placeholder image is returned if the image can't be loaded.
     *
     * @throws NullPointerException If an argument is specified as null.
     */
    public static Image loadImage(String name)
    {
        // A null name is rejected before it can become a cache key, since a WeakHashMap accepts a
        // null key.
        Preconditions.checkNotNull(name);

        // The map holds its keys weakly, so an entry can disappear at any garbage collection. A
        // miss only means the image is loaded again.
        Image image = (Image)imageCache.get(name);
        if(image == null)
        {
            // Determine URL for /graphics resource
            URL imageUrl = ResourceLocator.findResource(name);

            // We do not keep trying to load bad images
            if(imageUrl == null)
            {
                // Callers receive the shared placeholderImage instance itself, so an identity
                // comparison with it detects a failed lookup.
                image = ImageUtils.placeholderImage;
            } else
            {
                // Load the image for the URL
                image = new Image(imageUrl.toString());

                // Adjust the size if a scale factor needs to be applied
                if(LayoutSpacing.scaleFactor != 1.0)
                {
                    // A final copy is needed so the anonymous task can capture the loaded image.
                    final Image loadedImage = image;
                    image = (Image)new FxTask()
                    {
                        protected Image render()
                        {
                            ImageView imageView = new ImageView(loadedImage);
                            // Only the height is set; preserveRatio derives the width. For
                            // example, a 24x32 image at scaleFactor 1.5 becomes 36x48.
                            imageView.setFitHeight(loadedImage.getHeight() * LayoutSpacing.scaleFactor);
                            imageView.setPreserveRatio(true);
                            SnapshotParameters params = new SnapshotParameters();
                            params.setFill(Color.TRANSPARENT);
                            // The transparent fill keeps the image's alpha instead of painting the
                            // background white.
                            return imageView.snapshot(params, null);
                        }

                        @Override
                        protected Object call()
                        {
                            return render();
                        }
                    }.execute();
                }
            }

            // Add the image to the cache for speedy use in the future
            // get and put are each atomic, but the pair is not. Two threads missing on the same
            // name can both load it, and the later put replaces the earlier entry.
            imageCache.put(new String(name), image);
        }

        return image;
    }

    /**
     * Darkens the colors of the input image to 70 percent and reduces its opacity to 30 percent.
     * @return a writeable image that has been faded out
     */
    public static Image fadeImage(Image image)
    {
        // There is no null check, so a null image throws here. Fractional sizes are truncated to
        // whole pixels.
        WritableImage fadedImage = new WritableImage((int) image.getWidth(), (int) image.getHeight());

        for (int i = 0; i < fadedImage.getWidth(); i++)
        {
            for (int j = 0; j < fadedImage.getHeight(); j++)
            {
                // Every multiplier is below 1, so each component stays within 0..1 as Color
                // requires. For example, (1.0, 0.5, 0.0, opacity 1.0) becomes (0.7, 0.35, 0.0,
                // opacity 0.3).
                Color rgba = image.getPixelReader().getColor(i, j);
                fadedImage.getPixelWriter().setColor(i, j, new Color(
                        rgba.getRed()*0.7,
                        rgba.getGreen()*0.7,
                        rgba.getBlue()*0.7,
                        rgba.getOpacity() * 0.3
                ));
            }
        }

        return fadedImage;
    }

    /**
     * Loads an image from the specified resource path and creates an image view for it.
     *
     * @param name  The name of the image, which may be a URL or a /graphics path.
     *
     * @return  The imageView; a placeholder image view is returned if the image can't be loaded.
     */
    public static ImageView createImageView(String name)
    {
        // Each call creates a new view, while the image underneath may be the shared cached
        // instance.
        return new ImageView(loadImage(name));
    }

    /**
     * Loads an image for the specified object, using the image name resolved for that object.
     *
     * @param obj The object to load the image for.
     *
     * @return An image for the specified object; a placeholder image is returned if the image
     * can't be loaded.
     */
    public static Image loadImageFromObject(Object obj)
    {
        // If the resolver returns null, loadImage's precondition throws NullPointerException.
        return loadImage(imageNameResolver.resolveImageName(obj));
    }

    /**
     * Creates an effect to blend an accent color above an image.
     *
     * @return A blend effect
     */
    public static Effect createBlendEffect()
    {
        // Arguments are hue, saturation, brightness, contrast.
        ColorAdjust redInk = new ColorAdjust(0.0, 0.0, 0.15, 0.2);

        ColorAdjust crop = new ColorAdjust(0.0, 0.0, 0.8, 0.0);
        // With SRC_ATOP, the top input (redInk) is drawn only where the bottom input (crop) has
        // coverage.
        Blend redChem = new Blend(BlendMode.SRC_ATOP, crop, redInk);

        // On a Blend, opacity applies to the top input when it is composited.
        redChem.setOpacity(0.9);

        return redChem;
    }

    /**
     * Returns the wordmark font. Loads the font from the packaged TTF resource; if that fails, this method
     * logs a warning and asks the system for the font by name. This method always returns a non-null value.
     *<p>
     * If the system does not have the font either, a font object is still returned (the default system font
     * is aliased; this can result in text that is smaller than normal when unable to load a TTF)
     *
     *@return Not-null font.
     */
    public static Font getWordmarkFont()
    {
        // Lazy initialization without a lock. Concurrent first calls may each load the font, and
        // the last assignment stands.
        if (wordmarkFont == null)
        {
            InputStream stream = (ImageUtils.class).getResourceAsStream("/graphics/fonts/TradeGothicLTStd-Light.ttf");
            if (stream != null)
            {
                // Font.loadFont returns null when it cannot read the stream, which leaves
                // wordmarkFont null and falls through to the next branch.
                try (stream) { wordmarkFont = Font.loadFont(stream, 12); }
                catch (Exception e) { Log.log("WARNING: unable to load workmark font: ", e); }
            }
            if (wordmarkFont == null)
            {
                Log.log("WARNING: cannot create wordmark font so falling back to looking for it on the user's system");
                // The constructor substitutes a default font when no font with this name is
                // installed, so this branch always ends with a non-null value.
                wordmarkFont = new Font("TradeGothicLTStd-Light", 12);
            }
        }
        return wordmarkFont;
    }

    /**
     * Returns a dup of the input image with copyright text put onto it for the specified x/y position
     * using the specified font size. The resultant image has its own copy of all the pixels so that
     * the caller no longer needs to worry about having an image on-screen. This never returns null.
     *
     * @param image The image to insert copyright text into. The input image remains unmodified.
     * @param x The x position to draw the copyright text at as top-left coords.
     * @param y The y position to draw the copyright text at as top-left coords.
     * @param fontSize The size of the font to use for the copyright text.
     *
     * @return A dup of the input image but with the copyright text painted into it.
     *
     * @throws NullPointerException If an object reference is specified as null.
     */
    public static Image addCopyright(Image image, double x, double y, double fontSize)
    {
        Preconditions.checkNotNull(image);

        // Make sure our image source is in writable image. This will result in a deep-dup of the image.
        WritableImage writableImage = new WritableImage(image.getPixelReader(), (int)image.getWidth(),
            (int)image.getHeight());

        // Create a Text node using Verdana as the font
        Font font = new Font("Verdana", fontSize);
        DateFormat sdf = new SimpleDateFormat("yyyy");
        Date copyrightDate = new Date(ApplicationInfo.getCopyrightTime());
        Text copyright = new Text(Messages.printf(Messages.imageUtilsCopyrightString$,
            sdf.format(copyrightDate), ApplicationInfo.getCopyrightHolder()));
        copyright.setFont(font);
        copyright.setFontSmoothingType(FontSmoothingType.LCD);
        copyright.setFill(Color.BLACK);
        copyright.setLayoutX(x);
        // The text origin is left at its default, the baseline, so y positions the baseline of the
        // text.
        copyright.setLayoutY(y);
        // Child order sets paint order: the image is drawn first and the text on top of it.
        Group copyrightedImage = new Group(new ImageView(writableImage), copyright);
        copyrightedImage.setAutoSizeChildren(true);
        // Layout must run before the snapshot, or the text may not yet be at its layout position.
        copyrightedImage.layout();
        // Null parameters use the default snapshot fill, which is white, so transparent areas come
        // out opaque.
        Image fullImage = copyrightedImage.snapshot(null, null);
        return new WritableImage(fullImage.getPixelReader(), (int)fullImage.getWidth(), (int)fullImage.getHeight());
    }

    /**
     * Returns a copy of the input image with version text put onto it for the specified x/y position
     * using the specified font size. In the milestone build level, the version text is replaced by the
     * version label. The input image is not modified. This never returns null.
     *
     *<p><h3>Milestone Scaling</h3></p>
     *
     * The milestone label is scaled to the width of the "0.0" version text.
     *
     * @param image The image to insert the version badge into. The input image remains unmodified.
     * @param x The x position to draw the plugin version text at as top-left coords.
     * @param y The y position to draw the plugin version text at as baseline.
     * @param fontSize The size of the font to use for the version text.
     * @param withSubtitle Whether to add the subtitle below the version text.
     *
     * @return A copy of the input image but with the version text painted into it.
     *
     * @throws NullPointerException If an object reference is specified as null.
     */
    public static Image addVersionBadge(Image image, double x, double y, double fontSize, boolean withSubtitle)
    {
        Preconditions.checkNotNull(image);

        // Make sure our image source is in writable image. This will result in a deep-dup of the image.
        WritableImage writableImage = new WritableImage(image.getPixelReader(), (int)image.getWidth(),
            (int)image.getHeight());
        // The same builder is used by addSubtitle to measure the badge, which keeps the two widths
        // consistent.
        Text versionText = createVersionText(fontSize);
        versionText.setFill(brandColor);
        versionText.setLayoutX(x);
        versionText.setLayoutY(y);
        Group versionedImage = new Group(new ImageView(writableImage), versionText);
        versionedImage.setAutoSizeChildren(true);
        versionedImage.layout();
        Image fullImage = versionedImage.snapshot(null, null);

        // The subtitle is positioned from the same x and y as the version text.
        if (withSubtitle)
        {
            fullImage = addSubtitle(fullImage, x, y, fontSize);
        }

        return fullImage;
    }

    /**
     * Adds a subtitle below the version number, right aligned. The subtitle to display is obtained from the
     * application settings. This never returns null.
     *
     * @param image The image to insert the subtitle into. The input image remains unmodified.
     * @param versionX The x position of version badge (in version node coordinates).
     * @param versionY The y position of version badge (in version node coordinates).
     * @param fontSize The size of the font to use for the version text.
     *
     * @return A copy of the input image, with the subtitle text painted into it if a subtitle is defined.
     */
    public static Image addSubtitle(Image image, double versionX, double versionY, double fontSize)
    {
        // There is no null check, so a null image throws here.
        WritableImage writableImage = new WritableImage(image.getPixelReader(), (int)image.getWidth(),
            (int)image.getHeight());
        // If there is no subtitle, the result is this unmodified copy.
        Image fullImage = writableImage;

        String subtitle = ApplicationHolder.getInstance().getSubtitle();
        if (!bratenia.utils.StringUtils.isNullOrEmpty(subtitle))
        {
            Text subtitleNode = new Text(subtitle);
            // The subtitle is a bit under half the version size, e.g. fontSize 42 gives 20.
            Font subtitleFont = new Font(getWordmarkFont().getName(), fontSize / 2.1);
            subtitleNode.setFont(subtitleFont);
            subtitleNode.setFill(Color.web("#7a7c7e"));
            Group subtitledImage = new Group(new ImageView(writableImage), subtitleNode);
            subtitledImage.setAutoSizeChildren(true);
            // A fresh version node is built only for measuring. Its bounds in parent include any
            // milestone Scale transform, so the width matches what was drawn.
            Bounds versionBounds = createVersionText(fontSize).getBoundsInParent();
            Bounds subtitleBounds = subtitleNode.getBoundsInParent();
            double subtitleX, subtitleY;

            // Right-aligns the subtitle to the badge. For example, versionX 100, badge width 80
            // and subtitle width 50 give x = 130.
            subtitleX = versionX + versionBounds.getWidth() - subtitleBounds.getWidth();
            // Moves down by one subtitle line height below the version baseline.
            subtitleY = versionY + subtitleBounds.getHeight();
            subtitleNode.setLayoutX(subtitleX);
            subtitleNode.setLayoutY(subtitleY);

            subtitledImage.layout();
            fullImage = subtitledImage.snapshot(null, null);
        }

        return fullImage;
    }

    /**
     * Retrieves a Text node for the version number. In the MILESTONE level, the version label is shown
     * instead, scaled to the width of the text "0.0".
     *
     * @param fontSize The size of the font in number points
     *
     * @return A Text node describing the version number given the current settings.
     */
    private static Text createVersionText(double fontSize)
    {
        // In a milestone build, "0.0" is used only as the width reference for scaling the label.
        boolean isMilestone = (ApplicationInfo.getBuildLevel() == ApplicationInfo.BuildLevel.MILESTONE);
        String versionLabel;
        double zeroWidth;
        double labelWidth;

        // Retrieve the actual version to display based on the build level
        String versionString = isMilestone ? "0.0" : ApplicationInfo.getVersion(true) + "";

        // Retrieve the version label
        versionLabel = ApplicationInfo.getVersionLabel(true);

        // Build the text object that will have its width scaled to the version text
        Text text = new Text(versionString);
        Font versionFont = new Font(getWordmarkFont().getName(), fontSize);
        // The font must be set before measuring, because the bounds depend on it.
        text.setFont(versionFont);

        // Scale the text if the version format is a milestone
        if (isMilestone)
        {
            // We will start by finding the width of the "0.0" string
            zeroWidth = text.getBoundsInParent().getWidth();

            // Next, switch over to the label
            text.setText(versionLabel);

            // Once we obtain the label string's width...
            labelWidth = text.getBoundsInParent().getWidth();

            // ... the scale percentage we want to apply to the text can be retrieved by just dividing the two as a ratio
            double scale = zeroWidth / labelWidth;

            // Apply the scale to all axis directions
            text.getTransforms().add(new Scale(scale, scale));
        }

        // The scale is a transform, so getBoundsInParent reflects it but getLayoutBounds does not.
        // For example, with "0.0" 30px wide and a 90px label, scale = 30 / 90 ≈ 0.33. An empty
        // label gives width 0 and an infinite scale.
        return text;
    }
}
