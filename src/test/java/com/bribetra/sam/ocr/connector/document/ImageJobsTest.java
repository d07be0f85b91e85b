/*
 * Exercises the image operations that need no document model: resizing, cropping, YUV conversion,
 * levels and sharpening, warping, image parameters, detection and visible area. Most calls go
 * through a SamDocument whose log file sits in a temporary folder. The enhancer and the
 * YUV_420_888 factory get a SamCommonLibraryAdapter over the native "sam" library, loaded
 * directly. Test images are mostly either positions, where each pixel encodes its own coordinates,
 * or card, a light rectangle on a dark ground.
 */
package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.LoggerSeverity;
import com.bribetra.sam.ocr.connector.dto.EnhancedImage;
import com.bribetra.sam.ocr.connector.dto.Image;
import com.bribetra.sam.ocr.connector.dto.ImageParameters;
import com.bribetra.sam.ocr.connector.dto.RawImage;
import com.bribetra.sam.ocr.connector.dto.Rectangle;
import com.bribetra.sam.ocr.connector.image.ImageRotation;
import com.bribetra.sam.ocr.connector.image.ImageSize;
import com.bribetra.sam.ocr.connector.image.SamImageEnhancer;
import com.bribetra.sam.ocr.connector.image.SamRawImageFactory;
import com.bribetra.sam.ocr.connector.image.Yuv420Image;
import com.bribetra.sam.ocr.connector.jnawrapper.SamCommonLibraryAdapter;
import com.bribetra.sam.ocr.connector.jnawrapper.SamLibrary;
import com.sun.jna.Native;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.bribetra.sam.ocr.connector.TestImages.assertSamError;
import static com.bribetra.sam.ocr.connector.TestImages.fill;
import static com.bribetra.sam.ocr.connector.TestImages.filled;
import static com.bribetra.sam.ocr.connector.TestImages.rgb;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageJobsTest {
    private static final int DARK = 0x202020;
    private static final int LIGHT = 0xE0E0E0;

    /**
     * The folder is static, so it and the log file in it are shared by every test in the class.
     */
    @TempDir
    static Path folder;
    private static Path log;
    private static SamDocument sam;
    private static SamCommonLibraryAdapter adapter;

    @BeforeAll
    static void start() {
        log = folder.resolve("sam.log");
        // The severity is NONE, so the last test expects the log file to stay empty even after a
        // failing call.
        sam = SamDocument.getInstance(false, LoggerSeverity.NONE, log.toString());
        adapter = new SamCommonLibraryAdapter(Native.load("sam", SamLibrary.class));
    }

    /** Every pixel tells its own position: red x, green y. */
    private static RawImage positions(int width, int height) {
        // Red holds x, green holds y and blue is fixed at 7, so this works only up to 256 pixels a
        // side. Pixel (2, 1) holds 0x020107.
        RawImage image = filled(width, height, 0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                fill(image, x, y, 1, 1, x << 16 | y << 8 | 7);
            }
        }
        return image;
    }

    static RawImage card() {
        RawImage image = filled(200, 140, DARK);
        // The light rectangle covers columns 30 to 169 and rows 20 to 109, which are the corners
        // detection is expected to find.
        fill(image, 30, 20, 140, 90, LIGHT);
        return image;
    }

    private static void assertCorners(List<Point> corners, int... expected) {
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[2 * i], corners.get(i).getX(), 2, "x of corner " + i);
            assertEquals(expected[2 * i + 1], corners.get(i).getY(), 2, "y of corner " + i);
        }
    }

    @Test
    void resizePicksNearestPixels() {
        // Nearest-pixel mapping from 2 x 2 to 4 x 4 takes pixel (3, 3) from source (3 * 2 / 4, 3 *
        // 2 / 4) = (1, 1), and pixel (1, 1) from (0, 0), which holds only the blue 7.
        RawImage bigger = sam.resize(positions(2, 2), 4, 4);
        assertEquals(4, bigger.getWidth());
        assertEquals(1 << 16 | 1 << 8 | 7, rgb(bigger, 3, 3));
        assertEquals(7, rgb(bigger, 1, 1));

        // Halving 5 x 3 truncates to 2 x 1, and pixel (1, 0) comes from source x = 1 / 0.5 = 2.
        RawImage half = sam.resize(positions(5, 3), 0.5);
        assertEquals(2, half.getWidth(), "the size is truncated");
        assertEquals(1, half.getHeight());
        assertEquals(2 << 16 | 7, rgb(half, 1, 0));
    }

    @Test
    void cropCutsTheRectangleAndScales() {
        RawImage source = positions(4, 4);
        // The 3 x 2 rectangle at (2, 2) reaches column 4 of a 4-wide source, so its third column
        // lies outside and reads as black.
        RawImage cut = sam.crop(source, Rectangle.of(2, 2, 3, 2), 1.0);
        assertEquals(2 << 16 | 2 << 8 | 7, rgb(cut, 0, 0));
        assertEquals(3 << 16 | 3 << 8 | 7, rgb(cut, 1, 1));
        assertEquals(0, rgb(cut, 2, 1), "outside the source is black");

        // At scale 2.0, output pixel (1, 1) maps back to source (1 + 1 / 2, 0 + 1 / 2), truncated
        // to (1, 0).
        RawImage doubled = ImageCropperFactory.create().crop(source, Rectangle.of(1, 0, 2, 2), 2.0);
        assertEquals(1 << 16 | 7, rgb(doubled, 1, 1));
    }

    /** NV21 4 x 2: Y 100 with 200 at (0, 0); V 160, U 90 on the left half, neutral on the right. */
    private static byte[] nv21() {
        // The first 8 bytes are the Y plane, row by row. The last 4 are one V, U pair per 2 x 2
        // block: 160, 90 for the left block and 128, 128 for the right.
        return new byte[]{(byte) 200, 100, 100, 100, 100, 100, 100, 100, (byte) 160, 90, (byte) 128, (byte) 128};
    }

    @Test
    void convertsNv21WithRotationAndMirror() {
        Image frame = Image.of(4, 2, Image.Format.NV21, nv21());

        RawImage upright = sam.convertToRawImage(frame, ImageRotation.ROTATION_0, false);
        // Pixels (0, 0) and (1, 1) share one chroma pair and differ only in Y. Pixel (3, 0) has
        // neutral chroma and Y 100, which gives the grey 0x646464.
        assertEquals(0xF5BE85, rgb(upright, 0, 0));
        assertEquals(0x915A21, rgb(upright, 1, 1));
        assertEquals(0x646464, rgb(upright, 3, 0));

        // A 90-degree turn swaps the size to 2 x 4, and the top-left pixel lands at (1, 0), the
        // same place turnedClockwise would put it.
        RawImage turned = ImageConverterFactory.create().convertToRawImage(frame, ImageRotation.ROTATION_90, false);
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());
        assertEquals(0xF5BE85, rgb(turned, 1, 0));

        RawImage mirrored = sam.convertToRawImage(frame, ImageRotation.ROTATION_0, true);
        assertEquals(0xF5BE85, rgb(mirrored, 3, 0));
    }

    @Test
    void yuv420PlanesWithStridesGiveTheNv21Picture() {
        // Each Y row holds 4 pixels plus 2 padding bytes of 9. The U and V planes have a row
        // stride of 6 and a pixel stride of 2, so only bytes 0 and 2 carry values. The padding
        // must be skipped for the result to equal the NV21 conversion.
        byte[] y = {(byte) 200, 100, 100, 100, 9, 9, 100, 100, 100, 100, 9, 9};
        byte[] u = {90, 9, (byte) 128, 9, 9, 9};
        byte[] v = {(byte) 160, 9, (byte) 128, 9, 9, 9};
        Yuv420Image planes = Yuv420Image.of(ImageSize.of(4, 2), List.of(y, u, v), 6, 6, 2);

        RawImage image = new SamRawImageFactory(adapter).create(planes, ImageRotation.ROTATION_0, false);

        RawImage expected = sam.convertToRawImage(Image.of(4, 2, Image.Format.NV21, nv21()), ImageRotation.ROTATION_0, false);
        assertArrayEquals(expected.getBytes(), image.getBytes());
    }

    @Test
    void levelsStretchAndSharpenUsesTheirInfo() {
        // The three pixels are (100, 110, 120), (125, 125, 125) and (150, 140, 130). Levels
        // stretch the first to black and the last to white.
        RawImage dull = filled(3, 1, 0x7D7D7D);
        fill(dull, 0, 0, 1, 1, 0x646E78);
        fill(dull, 2, 0, 1, 1, 0x968C82);
        byte[] before = dull.getBytes().clone();
        SamImageEnhancer enhancer = new SamImageEnhancer(adapter);

        EnhancedImage levelled = enhancer.adjustLevels(dull);

        assertEquals(0x000000, rgb(levelled.getRawImage(), 0, 0));
        assertEquals(0xFFFFFF, rgb(levelled.getRawImage(), 2, 0));
        // The first six info bytes equal the first pixel's channels followed by the third pixel's.
        assertArrayEquals(new byte[]{100, 110, 120, (byte) 150, (byte) 140, (byte) 130}, java.util.Arrays.copyOf(levelled.getInfo(), 6));
        // The snapshot taken before the call shows that adjustLevels leaves its input buffer
        // untouched.
        assertArrayEquals(before, dull.getBytes());

        RawImage sharpened = enhancer.sharpenImage(levelled.getRawImage(), levelled.getInfo());
        assertEquals(0x7E7E7E, rgb(sharpened, 1, 0));
    }

    @Test
    void warpsTheQuadrilateralOntoTheRectangle() {
        // These are the light rectangle's corners in top-left, top-right, bottom-right,
        // bottom-left order. Both warps must fill the inside of the 30 x 20 output with the light
        // colour, except for a two-pixel band at the edges that is left unchecked apart from a
        // dark (0, 0).
        List<Point> corners = List.of(Point.of(30, 20), Point.of(169, 20), Point.of(169, 109), Point.of(30, 109));
        for (RawImage warped : List.of(sam.warpPerspective(card(), corners, Rectangle.of(0, 0, 30, 20), 2),
                sam.warpAffine(card(), corners, Rectangle.of(0, 0, 30, 20), 2))) {
            assertEquals(30, warped.getWidth());
            for (int y = 2; y <= 17; y++) {
                for (int x = 2; x <= 27; x++) {
                    assertEquals(LIGHT, rgb(warped, x, y));
                }
            }
            assertEquals(DARK, rgb(warped, 0, 0));
        }
    }

    @Test
    void imageParametersFollowThePixels() {
        // A uniform white image scores full brightness and full hotspots but no sharpness, since
        // it has no edges.
        ImageParameters white = sam.getDocumentImageParameters(filled(8, 8, 0xFFFFFF));
        assertEquals(1.0, white.getBrightness());
        assertEquals(1.0, white.getHotspotsScore());
        assertEquals(0.0, white.getSharpness());

        RawImage edge = filled(8, 8, 0x101010);
        ImageParameters dark = sam.getDocumentImageParameters(edge);
        assertTrue(dark.getBrightness() < 0.1);
        assertEquals(0.0, dark.getHotspotsScore());
        // Painting the right half white creates an edge down the middle, and that edge is what
        // raises the sharpness.
        fill(edge, 4, 0, 4, 8, 0xFFFFFF);
        assertTrue(sam.getDocumentImageParameters(edge).getSharpness() > 0.1);
    }

    @Test
    void detectsTheCard() {
        DetectedDocument detected = sam.detectDocument(card(), DetectDocumentSpeed.ACCURATE);

        assertCorners(detected.getCardCorners().getCornerPointList(), 30, 20, 169, 20, 169, 109, 30, 109);
        // The expected ratio is the rectangle's corner distances, 139 / 89, about 1.56.
        assertEquals(139.0 / 89, detected.getDocumentRatio(), 0.02);
        assertTrue(detected.getCardCorners().getConfidence() > 0.95);
        assertEquals(null, detected.getDebugInfo());
    }

    @Test
    void detectorFactoryDetectsWithImageParameters() {
        DetectedDocumentWithImageParameters detected = DocumentDetectorFactory.create().detectDocumentWithImageParameters(card(), DetectDocumentSpeed.FAST);

        assertCorners(detected.getCardCorners().getCornerPointList(), 30, 20, 169, 20, 169, 109, 30, 109);
        assertEquals(139.0 / 89, detected.getDocumentRatio(), 0.03);
        // The brightness must equal the one getDocumentImageParameters gives for the same image.
        assertEquals(sam.getDocumentImageParameters(card()).getBrightness(), detected.getImageParameters().getBrightness());
    }

    @Test
    void visibleAreaIsLowerWhenPartIsOutside() {
        // A quadrilateral inside the 100 x 80 frame gives 1.0. The test expects 0.0 for one that
        // runs past the right edge.
        assertEquals(1.0, sam.getVisibleDocumentAreaRatio(100, 80, List.of(Point.of(10, 10), Point.of(90, 10), Point.of(90, 70), Point.of(10, 70))));
        assertEquals(0.0, sam.getVisibleDocumentAreaRatio(100, 80, List.of(Point.of(50, 10), Point.of(150, 10), Point.of(150, 70), Point.of(50, 70))), 1e-9);
    }

    @Test
    void sharpenWithoutInfoFailsAndNothingIsLoggedAtNone() throws Exception {
        // A null info is refused with code 5, BAD_PARAMETER, and at severity NONE the failure adds
        // nothing to the log.
        assertSamError(5, "BAD_PARAMETER", () -> new SamImageEnhancer(adapter).sharpenImage(card(), null));
        assertEquals(0, Files.size(log));
    }
}
