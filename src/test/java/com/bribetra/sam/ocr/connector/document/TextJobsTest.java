/*
 * Tests the text-reading and authenticity calls of SamDocument against a synthetic card. start
 * builds one shared model from a light card with three text boxes and three labels, and finish
 * releases it after all tests; tests that build further models release those themselves. textCard
 * draws the card, and textMetadata describes the boxes in normalized-image coordinates. textModel
 * binds both to a model through setDocumentMetadata, taking the alignment template from the same
 * card. DocumentModelJobsTest supplies the card colour, the corners and the model helpers.
 */
package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.TestImages;
import com.bribetra.sam.ocr.connector.dto.RawImage;
import com.bribetra.sam.ocr.connector.dto.Rectangle;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.bribetra.sam.ocr.connector.TestImages.assertSamError;
import static com.bribetra.sam.ocr.connector.TestImages.drawText;
import static com.bribetra.sam.ocr.connector.TestImages.filled;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextJobsTest {
    /**
     * Also used by WildJobsTest, which builds its own metadata from this glyph model and the
     * sequencer.
     */
    static final FeatureModel GLYPHS = FeatureModel.of(TestImages.GLYPHS);
    static final SequencerModel SEQUENCER = SequencerModel.of(new byte[]{1});
    /**
     * documentAuthenticityScoresTheOwnColourHigher expects this model to score above 0.9 on the
     * light card, and textMetadata lists it as the document's only authenticity model.
     */
    static final AuthenticityModel CARD_COLOR = AuthenticityModel.of(new byte[]{(byte) 0xE0, (byte) 0xE0, (byte) 0xE0});

    /**
     * Set once in start and used by every test; finish releases model after the last test, so no
     * test may finalize it.
     */
    private static SamDocument sam;
    private static DocumentModel model;

    /** A 300 x 190 card with text in the glyph set at scale 2; its normalized image is about 4 times larger. */
    static RawImage textCard(int color) {
        RawImage card = filled(300, 190, color);
        // At about four times the scale, this line starts near (80, 80), inside the first text box
        // (x 60..460, y 60..140).
        drawText(card, 20, 20, 2, "ID 4711");
        // The two rows land near y 320 in the normalized image, inside the second box (y
        // 300..460), which is why that box reads NAME and JOHN.
        drawText(card, 20, 80, 2, "NAME\nJOHN");
        // AB lands near (800, 80), inside the shared label box (x 760..960, y 60..140); nothing is
        // drawn near the third text box (x 800..1000, y 560..660), so that box reads as empty.
        drawText(card, 200, 20, 2, "AB");
        return card;
    }

    static DocumentMetadata textMetadata(List<FeatureModel> featureModels, Template alignmentTemplate) {
        // The second argument of Text.of comes back as the resize factor, with 0 read back as 1.0.
        // The third argument equals the number of rows in each box: one for ID 4711 and two for
        // NAME and JOHN. Only the first text has a non-null last argument, and the authenticity
        // tests give only that box a colour part.
        List<Text> texts = List.of(Text.of(Rectangle.of(60, 60, 400, 80), 1.5, 1, 0, 0, null, 0),
                Text.of(Rectangle.of(60, 300, 400, 160), 0, 2, 0, 0, null, null),
                Text.of(Rectangle.of(800, 560, 200, 100), 0, 1, 0, 0, null, null));
        // All three labels share one box, so they read the same AB and differ only in the value
        // compared with it: AB matches fully, XB matches in one of its two characters, and the
        // third has no value.
        Rectangle labelBox = Rectangle.of(760, 60, 200, 80);
        List<Label> labels = List.of(Label.of(labelBox, "AB", 1.0, 0, 0, null, 0), Label.of(labelBox, "XB", null, 0, 0, null, null),
                Label.of(labelBox, null, null, null, null, null, null));
        // The last four arguments, null here, are the patch detector, the patch classifier and the
        // wild text models that WildJobsTest passes.
        return DocumentMetadata.of("text-card", null, featureModels, List.of(SEQUENCER), texts, labels, alignmentTemplate, List.of(CARD_COLOR),
                null, null, null, null);
    }

    static DocumentModel textModel(SamDocument sam, List<FeatureModel> featureModels) {
        RawImage card = textCard(DocumentModelJobsTest.LIGHT);
        DocumentModel model = DocumentModelJobsTest.modelOf(sam, DocumentModelJobsTest.probeOf(card));
        // The alignment template comes from the same light card, so the colour-similarity test
        // expects a high score; a template made from another card lowers it.
        Template alignmentTemplate = sam.createTemplates(null, card, List.of()).getAlignmentTemplate();
        // 299 / 189 is the card's 300 x 190 size less one on each side.
        sam.setDocumentMetadata(model, textMetadata(featureModels, alignmentTemplate), CornerCoordinatesConverter.convertToPoints(DocumentModelJobsTest.CARD_CORNERS),
                299.0 / 189);
        return model;
    }

    @BeforeAll
    static void start() {
        sam = SamDocument.getInstance();
        model = textModel(sam, List.of(GLYPHS));
    }

    @AfterAll
    static void finish() {
        sam.finalizeDocumentModel(model);
    }

    @Test
    void recognizeTextReadsRowsWithCentresAndCutsLongText() {
        RawImage page = filled(300, 60, 0xFFFFFF);
        drawText(page, 10, 10, 3, "AB 12\nXYZ");

        // A limit of 5 rows and 50 characters reads both rows whole.
        RecognizedText text = sam.recognizeText(page, 0, GLYPHS, SEQUENCER, 5, 50);

        assertEquals(2, text.getTextLines().size());
        assertEquals("AB 12", text.getTextLines().get(0).getValue());
        assertEquals("XYZ", text.getTextLines().get(1).getValue());
        assertEquals(1.0, text.getConfidence());
        assertEquals(1.0, text.getTextLines().get(1).getConfidence());
        // Coordinates are character centres in page pixels: A, drawn from (10, 10) at scale 3, is
        // read at (17, 20), and the second row's first centre sits 27 pixels lower, at y 47.
        Point a = text.getTextLines().get(0).getCharactersCoordinates().get(0);
        assertEquals(17, a.getX());
        assertEquals(20, a.getY());
        Point x = text.getTextLines().get(1).getCharactersCoordinates().get(0);
        assertEquals(47, x.getY());

        // With a limit of 3 characters the read stops inside the first row: only AB comes back and
        // the second row is dropped.
        RecognizedText cut = sam.recognizeText(page, 0, GLYPHS, SEQUENCER, 5, 3);
        assertEquals(1, cut.getTextLines().size());
        assertEquals("AB", cut.getTextLines().get(0).getValue());
        // A limit of one row keeps only the first row.
        assertEquals(1, sam.recognizeText(page, 0, GLYPHS, SEQUENCER, 1, 50).getTextLines().size());
    }

    @Test
    void recognizeTextsReadsTheBoxesInTheOrderAsked() {
        // Results follow the order of the requested indices, not the order of the boxes, so the
        // result for index 1 comes first.
        List<RecognizedText> texts = sam.recognizeTexts(model, List.of(1, 0, 2), 0, 50);

        assertEquals(3, texts.size());
        assertEquals("NAME", texts.get(0).getTextLines().get(0).getValue());
        assertEquals("JOHN", texts.get(0).getTextLines().get(1).getValue());
        // Box 1 was given a resize factor of 0, which reads back as 1.0, while box 0 keeps its
        // 1.5.
        assertEquals(1.0, texts.get(0).getTextLines().get(1).getResizeFactor());
        assertEquals("ID 4711", texts.get(1).getTextLines().get(0).getValue());
        assertEquals(1.5, texts.get(1).getTextLines().get(0).getResizeFactor());
        assertEquals(1.0, texts.get(1).getConfidence());
        // The third box covers blank card, so its entry is null rather than an empty result.
        assertNull(texts.get(2));
    }

    @Test
    void recognizeTextLabelsReadsTheLabels() {
        List<RecognizedText> labels = sam.recognizeTextLabels(model, List.of(0), 0, 50);

        assertEquals("AB", labels.get(0).getTextLines().get(0).getValue());
    }

    @Test
    void documentAuthenticityScoresTheOwnColourHigher() {
        double own = sam.checkDocumentAuthenticity(model, CARD_COLOR);
        // Any model other than the card's own must score at least 0.3 lower.
        double far = sam.checkDocumentAuthenticity(model, AuthenticityModel.of(new byte[]{0, 0, (byte) 0xFF}));

        assertTrue(own > 0.9, "own colour " + own);
        assertTrue(far < own - 0.3, "far colour " + far);
    }

    @Test
    void colourSimilarityFollowsTheAlignmentTemplatesCard() {
        // The model's image is the light card, and its alignment template was made from that same
        // card.
        assertTrue(sam.getDocumentColorSimilarity(model) > 0.95);

        DocumentModel other = DocumentModelJobsTest.modelOf(sam, DocumentModelJobsTest.probeOf(textCard(DocumentModelJobsTest.LIGHT)));
        // This template is drawn from a differently coloured card while the image stays light, so
        // similarity must fall below 0.8; the extra model is released at the end.
        Template blueTemplate = sam.createTemplates(null, textCard(0x4060E0), List.of()).getAlignmentTemplate();
        sam.setDocumentMetadata(other, textMetadata(List.of(GLYPHS), blueTemplate), CornerCoordinatesConverter.convertToPoints(DocumentModelJobsTest.CARD_CORNERS), 299.0 / 189);
        assertTrue(sam.getDocumentColorSimilarity(other) < 0.8);
        sam.finalizeDocumentModel(other);
    }

    @Test
    void labelAuthenticityUsesTheLabelsModel() {
        LabelCheckAuthenticityResult withModel = sam.checkLabelAuthenticity(model, 0);
        assertTrue(withModel.getConfidence() > 0.8, "colour score " + withModel.getConfidence());
        // Label 0 has a colour model, and each of its two partial confidences is expected to be
        // 0.5.
        assertEquals(Arrays.asList(0.5, 0.5), withModel.getPartialConfidences());

        // Label 1 has no value in its last argument and scores 0.0.
        assertEquals(0.0, sam.checkLabelAuthenticity(model, 1).getConfidence());
    }

    @Test
    void labelSimilarityComparesTheTextWithTheLabelsValue() {
        LabelCheckSimilarityResult same = sam.checkLabelSimilarity(model, 0);
        Point first = sam.recognizeTextLabels(model, List.of(0), 0, 50).get(0).getTextLines().get(0).getCharactersCoordinates().get(0);
        assertEquals(1.0, same.getConfidence());
        // Similarity also reports where the label text starts: that position equals the first
        // character centre that recognizeTextLabels returns for the same label.
        assertEquals(first.getX(), same.getXPos());
        assertEquals(first.getY(), same.getYPos());

        // XB compared with the read AB matches in one of two characters, giving 0.5.
        assertEquals(0.5, sam.checkLabelSimilarity(model, 1).getConfidence());
        // Label 2 has no value to compare, which yields -1.0.
        assertEquals(-1.0, sam.checkLabelSimilarity(model, 2).getConfidence());
    }

    @Test
    void textBoxAuthenticityHasTheContrastAndTheColourPart() {
        TextBoxCheckAuthenticityResult withModel = sam.checkTextBoxAuthenticity(model, 0);
        TextBoxCheckAuthenticityResult without = sam.checkTextBoxAuthenticity(model, 1);

        // Partial 0 rises with the text's contrast and partial 1 with closeness to the card
        // colour. Box 1 has no colour model, so its colour part is 0.0 and its total equals the
        // contrast part alone.
        assertTrue(withModel.getPartialConfidences().get(0) > 0.5, "text raises the contrast");
        assertTrue(withModel.getPartialConfidences().get(1) > 0.5, "the box is near the card colour");
        assertEquals(0.0, without.getPartialConfidences().get(1));
        assertEquals(without.getPartialConfidences().get(0), without.getConfidence());
    }

    @Test
    void readingFailsWithoutTextModelsOrForABoxOutOfRange() {
        // The metadata of this model lists no feature models, so it cannot read text and fails
        // with MISSING_DATA. It is released inside the test because the shared model stays in use.
        DocumentModel bare = textModel(sam, List.of());
        assertSamError(13, "MISSING_DATA", () -> sam.recognizeTexts(bare, List.of(0), 0, 50));
        sam.finalizeDocumentModel(bare);

        // Only indices 0 to 2 exist, so 3 fails with BAD_PARAMETER.
        assertSamError(5, "BAD_PARAMETER", () -> sam.recognizeTexts(model, List.of(3), 0, 50));
    }
}
