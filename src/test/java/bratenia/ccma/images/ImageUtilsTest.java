package bratenia.ccma.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.testutil.Fx;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

class ImageUtilsTest {

    @Test
    void iconsByNameAndThePlaceholderForMissingOnes() throws Exception {
        Fx.run(() -> {
            Image icon = ImageUtils.loadImage("/graphics/icons/processor/16x16/effect.settings.png");
            assertNotSame(ImageUtils.placeholderImage, icon);
            assertEquals(16, icon.getWidth());
            // The icon's centre pixel is fully transparent, unlike the opaque centre of the
            // placeholder cross.
            assertEquals(0.0, icon.getPixelReader().getColor(8, 8).getOpacity());

            Image missing = ImageUtils.createImageView("/graphics/icons/missing.png").getImage();
            assertSame(ImageUtils.placeholderImage, missing);
            // the placeholder is a red cross
            Color centre = missing.getPixelReader().getColor(8, 8);
            assertTrue(centre.getRed() > 0.5 && centre.getGreen() < 0.5 && centre.getOpacity() > 0.5);
        });
    }

    @Test
    void fadeCopyrightAndVersionBadgeChangeThePixelsTheyShould() throws Exception {
        Fx.run(() -> {
            // A new WritableImage starts transparent, hence the fill with white, pixel by pixel.
            WritableImage white = new WritableImage(240, 80);
            for (int x = 0; x < 240; x++) {
                for (int y = 0; y < 80; y++) {
                    white.getPixelWriter().setColor(x, y, Color.WHITE);
                }
            }

            Color faded = ImageUtils.fadeImage(white).getPixelReader().getColor(10, 10);
            assertEquals(0.7, faded.getRed(), 0.01);
            assertEquals(0.3, faded.getOpacity(), 0.01);

            // text above its baseline at (10, 40); the rest of the image and the input stay white
            Image copyright = ImageUtils.addCopyright(white, 10, 40, 14);
            assertTrue(changed(copyright, 10, 20, 230, 40, false) > 20);
            assertEquals(0, changed(copyright, 0, 50, 240, 80, false));
            // The input stays all white, so addCopyright draws on a copy.
            assertEquals(0, changed(white, 0, 0, 240, 80, false));

            // the version in the brand's blue; the subtitle is grey and goes below the baseline
            Image badge = ImageUtils.addVersionBadge(white, 10, 40, 24, false);
            assertTrue(changed(badge, 10, 10, 230, 40, true) > 20);
            // Without a subtitle, nothing is drawn from y = 45 down.
            assertEquals(0, changed(badge, 0, 45, 240, 80, false));
            System.setProperty("ccma.subtitle", "Trial");
            System.setProperty("ccma.build.level", "MILESTONE");
            try {
                Image subtitled = ImageUtils.addVersionBadge(white, 10, 40, 24, true);
                assertTrue(changed(subtitled, 0, 42, 240, 80, false) > 10);
                // a milestone shows its label, shrunk to the width of "0.0"
                assertTrue(changed(subtitled, 10, 10, 230, 40, true) > 5);
            } finally {
                System.clearProperty("ccma.subtitle");
                System.clearProperty("ccma.build.level");
            }
        });
    }

    @Test
    void wordmarkFontFallsBackToASystemFont() throws Exception {
        assertNull(ImageUtils.class.getResource("/graphics/fonts/TradeGothicLTStd-Light.ttf"));
        Fx.run(() -> {
            Font font = ImageUtils.getWordmarkFont();
            // A second call returns the same instance, so the font is cached.
            assertSame(font, ImageUtils.getWordmarkFont());
            Text text = new Text("1.0.0");
            text.setFont(font);
            // A layout wider than 10 px shows that a usable font was found even without the
            // bundled file.
            assertTrue(text.getLayoutBounds().getWidth() > 10);
        });
    }

    /** Counts the pixels in the rectangle that are not white (or, with blue, that are bluish). */
    private static int changed(Image image, int x0, int y0, int x1, int y1, boolean blue) {
        PixelReader reader = image.getPixelReader();
        int count = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                Color c = reader.getColor(x, y);
                // Color.equals compares opacity too, so a translucent white pixel counts as
                // changed. The blue test needs blue above red by more than 0.2, which grey and
                // white never give.
                if (blue ? c.getBlue() - c.getRed() > 0.2 : !c.equals(Color.WHITE)) {
                    count++;
                }
            }
        }
        return count;
    }
}
