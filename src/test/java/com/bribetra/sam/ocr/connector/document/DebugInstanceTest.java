/*
 * Exercises an instance created with debug on. Detection returns an exact pixel copy of the image
 * it ran on. matchDocument adds the images it normalized for matching and for alignment, plus the
 * alignment points, all of which the default instances leave out.
 */
package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.LoggerSeverity;
import com.bribetra.sam.ocr.connector.dto.RawImage;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * An instance made with debug = true adds its debug information to the results.
 */
class DebugInstanceTest {
    private static SamDocument sam;

    @BeforeAll
    static void start() {
        sam = SamDocument.getInstance(true, LoggerSeverity.NONE);
    }

    @Test
    void detectionReturnsTheImageItRanOn() {
        RawImage probe = ImageJobsTest.card();

        DetectedDocument detected = sam.detectDocument(probe, DetectDocumentSpeed.ACCURATE);

        RawImage debugImage = detected.getDebugInfo().getImage();
        assertEquals(probe.getWidth(), debugImage.getWidth());
        // Comparing every byte, not only the size, shows that the debug image holds the probe's
        // own pixels.
        assertArrayEquals(probe.getBytes(), debugImage.getBytes());
    }

    @Test
    void matchDocumentAddsTheMatchingAndAlignmentImagesAndPoints() {
        RawImage probe = DocumentModelJobsTest.probeOf(DocumentModelJobsTest.cardA());
        DocumentModel model = DocumentModelJobsTest.modelOf(sam, probe);
        Templates templates = sam.createTemplates(null, DocumentModelJobsTest.cardA(), List.of());

        MatchDocumentResult result = sam.matchDocument(model, List.of(templates.getAlignmentTemplate()), templates.getMatchingTemplates(),
                Map.of(templates.getAlignmentTemplate(), 1.58));

        MatchDocumentResult.DebugInfo debugInfo = result.getDebugInfo();
        assertEquals(16, debugInfo.getImageNormalizedForMatch().getWidth());
        RawImage alignmentImage = debugInfo.getImageNormalizedForAlignment();
        assertEquals(320, alignmentImage.getWidth());
        // The height follows the detected card's sides, 299 by 189, rather than the 1.58 in the
        // ratio map: 320 * 189 / 299 = 202.27, which rounds to 202, while 320 / 1.58 would round
        // to 203.
        assertEquals(Math.round(320 * 189 / 299.0), alignmentImage.getHeight());
        // Index 2 is the bottom-right point in the same top-left, top-right, bottom-right,
        // bottom-left order as CARD_CORNERS, so it sits on the last column and last row of the
        // alignment image.
        Point bottomRight = debugInfo.getAlignmentPoints().get(2);
        assertEquals(319, bottomRight.getX());
        assertEquals(alignmentImage.getHeight() - 1, bottomRight.getY());
        // The model is released explicitly at the end of each test that creates one.
        sam.finalizeDocumentModel(model);
    }
}
