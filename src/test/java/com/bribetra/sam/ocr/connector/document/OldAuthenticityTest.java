/*
 * Exercises an instance whose last getInstance argument is true, where authenticity comes from
 * image contrast and sharpness without any authenticity model. A plain card scores 0 for document
 * authenticity and a card carrying text scores higher. Label authenticity reports contrast and
 * sharpness as partial confidences, and its overall confidence is their mean.
 */
package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.LoggerSeverity;
import com.bribetra.sam.ocr.connector.dto.RawImage;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.bribetra.sam.ocr.connector.TestImages.filled;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An instance made with oldAuthenticity = true scores contrast and sharpness, with no model.
 */
class OldAuthenticityTest {
    private static SamDocument sam;

    @BeforeAll
    static void start() {
        // No log file is given and the severity is NONE.
        sam = SamDocument.getInstance("sam", false, LoggerSeverity.NONE, null, true);
    }

    @Test
    void documentAuthenticityIsTheContrastScore() {
        DocumentModel text = TextJobsTest.textModel(sam, List.of(TextJobsTest.GLYPHS));
        RawImage plainCard = filled(300, 190, DocumentModelJobsTest.LIGHT);
        DocumentModel plain = DocumentModelJobsTest.modelOf(sam, DocumentModelJobsTest.probeOf(plainCard));

        // A card of one flat colour has no contrast, so it scores exactly 0.0.
        assertEquals(0.0, sam.checkDocumentAuthenticity(plain, null));
        assertTrue(sam.checkDocumentAuthenticity(text, null) > 0.0);
        sam.finalizeDocumentModel(text);
        sam.finalizeDocumentModel(plain);
    }

    @Test
    void labelAuthenticityHasTheContrastAndSharpnessParts() {
        DocumentModel model = TextJobsTest.textModel(sam, List.of(TextJobsTest.GLYPHS));

        LabelCheckAuthenticityResult result = sam.checkLabelAuthenticity(model, 0);

        // Partial confidence 0 is the contrast part and 1 is the sharpness part. The overall
        // confidence must equal their mean to within 0.001.
        double contrast = result.getPartialConfidences().get(0), sharpness = result.getPartialConfidences().get(1);
        assertTrue(contrast > 0.5, "text raises the contrast");
        assertTrue(sharpness > 0.0, "its edges raise the sharpness");
        assertEquals((contrast + sharpness) / 2, result.getConfidence(), 0.001);
        sam.finalizeDocumentModel(model);
    }
}
