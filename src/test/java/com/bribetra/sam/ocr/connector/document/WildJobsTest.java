/*
 * Tests the path for pages without a fixed layout. detectTextPatchesForWildImage builds a model
 * straight from metadata and a raw page, with no detected document. Later calls act on that model
 * in turn: corners come from detectCornersForUnstructuredPage or rotation from
 * adjustWildImageRotation, then setWildDocumentMetadata runs before recognizeTexts. Each model is
 * released with finalizeDocumentModel. wildMetadata reuses TextJobsTest's glyph model and
 * sequencer both as the text models and as the wild text models.
 */
package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.dto.RawImage;
import com.bribetra.sam.ocr.connector.dto.Rectangle;
import com.bribetra.sam.ocr.connector.image.ImageSize;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.bribetra.sam.ocr.connector.TestImages.assertSamError;
import static com.bribetra.sam.ocr.connector.TestImages.drawText;
import static com.bribetra.sam.ocr.connector.TestImages.filled;
import static com.bribetra.sam.ocr.connector.TestImages.turnedClockwise;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WildJobsTest {
    private static SamDocument sam;

    @BeforeAll
    static void start() {
        sam = SamDocument.getInstance();
    }

    /** A 750 x 500 page, text at scale 3; its normalized image is twice as large. */
    private static RawImage page() {
        RawImage page = filled(750, 500, 0xFFFFFF);
        drawText(page, 30, 40, 3, "INVOICE 2024\nTOTAL 99");
        return page;
    }

    private static DocumentMetadata wildMetadata(Rectangle... boxes) {
        // Each box gets the same Text settings. The metadata has no labels, alignment template or
        // authenticity models, and its last four arguments supply the patch detector, the patch
        // classifier and the models used for wild text.
        List<Text> texts = java.util.Arrays.stream(boxes).map(box -> Text.of(box, 0, 5, 0, 0, null, null)).toList();
        return DocumentMetadata.of("page", null, List.of(TextJobsTest.GLYPHS), List.of(TextJobsTest.SEQUENCER), texts, List.of(), null, List.of(),
                TextPatchesDetector.of(new byte[]{1}), TextPatchClassifier.of(new byte[]{1}), TextJobsTest.GLYPHS, TextJobsTest.SEQUENCER);
    }

    private static List<String> rows(RecognizedText text) {
        return text.getTextLines().stream().map(TextLine::getValue).toList();
    }

    @Test
    void patchesOfAWildImageGiveTheTextsCornersAndRows() {
        RawImage page = page();
        // Boxes are in normalized coordinates, twice the page's. The first row, drawn from y 40
        // (80 after doubling), falls in y 60..120 and the second row does not, while y 0..400
        // spans both rows.
        DocumentMetadata metadata = wildMetadata(Rectangle.of(0, 60, 1500, 60), Rectangle.of(0, 0, 1500, 400));

        DocumentModel model = sam.detectTextPatchesForWildImage(metadata, page);

        // The model keeps the very metadata and page objects passed in.
        assertSame(metadata, model.getMetadata());
        assertSame(page, model.getImage());
        assertNull(model.getDetectedDocument());
        ImageSize size = sam.getDocumentImageDimensions(model);
        assertEquals(SamDocument.DEFAULT_PATCH_DETECTION_WILD_DOCUMENT_WIDTH, size.getWidth());
        // 1000 is the page height of 500 doubled; the width equals the library's default
        // wild-document width.
        assertEquals(1000, size.getHeight());

        CardCorners corners = sam.detectCornersForUnstructuredPage(model);
        // Corners run top-left, top-right, bottom-right, bottom-left in normalized pixels and
        // enclose the text within 2 pixels; 60 and 80 are the drawing origin (30, 40) doubled.
        int[] expected = {60, 80, 485, 80, 485, 175, 60, 175};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[2 * i], corners.getCornerPointList().get(i).getX(), 2, "x of corner " + i);
            assertEquals(expected[2 * i + 1], corners.getCornerPointList().get(i).getY(), 2, "y of corner " + i);
        }
        assertTrue(corners.getConfidence() > 0.5);

        sam.setWildDocumentMetadata(model);
        List<RecognizedText> texts = sam.recognizeTexts(model, List.of(0, 1), 0, 100);
        assertEquals(List.of("INVOICE 2024"), rows(texts.get(0)));
        assertEquals(List.of("INVOICE 2024", "TOTAL 99"), rows(texts.get(1)));
        sam.finalizeDocumentModel(model);
    }

    /** Pages turned clockwise, counter-clockwise and by 180 degrees, and an upright page whose text is taller than wide. */
    @Test
    void adjustWildImageRotationTurnsEachPageUpright() {
        RawImage portrait = filled(500, 750, 0xFFFFFF);
        drawText(portrait, 30, 40, 3, "ACME LTD");
        drawText(portrait, 250, 300, 3, "ORDER 5531\nQTY 12");
        drawText(portrait, 30, 650, 3, "PAID");
        // upsideDown is the page turned twice, and turning it once more gives the page turned
        // counter-clockwise.
        RawImage clockwise = turnedClockwise(page()), upsideDown = turnedClockwise(clockwise);
        List<String> invoice = List.of("INVOICE 2024", "TOTAL 99");
        Map<String, RawImage> pages = Map.of("clockwise", clockwise, "counter-clockwise", turnedClockwise(upsideDown), "180", upsideDown, "portrait", portrait);

        pages.forEach((name, page) -> {
            // A single 2250 x 2250 box wraps every row, so one text reads the whole page in any
            // orientation.
            DocumentModel model = sam.detectTextPatchesForWildImage(wildMetadata(Rectangle.of(0, 0, 2250, 2250)), page);

            // After rotation each invoice page must read the same two rows as the upright page,
            // from top to bottom.
            sam.adjustWildImageRotation(model);

            sam.setWildDocumentMetadata(model);
            // The portrait page reads from top to bottom, with the right-hand block between the
            // header and PAID.
            List<String> expected = name.equals("portrait") ? List.of("ACME LTD", "ORDER 5531", "QTY 12", "PAID") : invoice;
            assertEquals(expected, rows(sam.recognizeTexts(model, List.of(0), 0, 100).get(0)), name);
            sam.finalizeDocumentModel(model);
        });
    }

    @Test
    void aPageWithoutTextHasNoCorners() {
        // There are no boxes and the page is blank. Patch detection still builds a model, but
        // corner detection finds no text and fails with MISSING_DATA.
        DocumentModel model = sam.detectTextPatchesForWildImage(wildMetadata(), filled(750, 500, 0xFFFFFF));

        assertSamError(13, "MISSING_DATA", () -> sam.detectCornersForUnstructuredPage(model));
        sam.finalizeDocumentModel(model);
    }
}
