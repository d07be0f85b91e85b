/*
 * Exercises the jobs that run on a DocumentModel built by detecting a synthetic card inside a
 * larger dark probe. Two cards, A and B, differ only in where their dark blocks lie, and their
 * templates are made once for the whole class. The tests cover metadata and box images, template
 * creation, find, matchDocument, per-rotation scores, document dimensions, and the rejection of a
 * matching template used as an alignment template. Each test releases its model with
 * finalizeDocumentModel.
 */
package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.TestImages;
import com.bribetra.sam.ocr.connector.dto.RawImage;
import com.bribetra.sam.ocr.connector.dto.Rectangle;
import com.bribetra.sam.ocr.connector.image.ImageRotation;
import com.bribetra.sam.ocr.connector.image.ImageSize;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.bribetra.sam.ocr.connector.TestImages.assertSamError;
import static com.bribetra.sam.ocr.connector.TestImages.fill;
import static com.bribetra.sam.ocr.connector.TestImages.filled;
import static com.bribetra.sam.ocr.connector.TestImages.rgb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DocumentModelJobsTest {
    static final int LIGHT = 0xE0E0E0;
    static final int DARK = 0x303030;
    /** The card lies at (40, 30) in a 400 x 300 probe, 300 x 190: corners (40, 30) to (339, 219). */
    static final int[] CARD_CORNERS = {40, 30, 339, 30, 339, 219, 40, 219};

    private static SamDocument sam;
    private static Templates templatesA;
    private static Templates templatesB;

    @BeforeAll
    static void start() {
        sam = SamDocument.getInstance();
        // Templates are created once here and shared. Several tests rely on card A and card B
        // giving distinct templates.
        templatesA = sam.createTemplates(null, cardA(), List.of());
        templatesB = sam.createTemplates(null, cardB(), List.of());
    }

    static RawImage cardA() {
        RawImage card = filled(300, 190, LIGHT);
        fill(card, 20, 20, 60, 30, DARK);
        return card;
    }

    static RawImage cardB() {
        RawImage card = filled(300, 190, LIGHT);
        fill(card, 200, 120, 80, 50, DARK);
        fill(card, 0, 60, 300, 10, DARK);
        return card;
    }

    /**
     * The card is copied row by row to offset (40, 30) on a 400 x 300 background darker than
     * either card colour. Row y starts at byte ((30 + y) * 400 + 40) * 4, which is 48160 for y =
     * 0. A 300 x 190 card then covers columns 40 to 339 and rows 30 to 219, matching CARD_CORNERS.
     */
    static RawImage probeOf(RawImage card) {
        RawImage probe = filled(400, 300, 0x202020);
        for (int y = 0; y < card.getHeight(); y++) {
            System.arraycopy(card.getBytes(), y * card.getWidth() * 4, probe.getBytes(), ((30 + y) * 400 + 40) * 4, card.getWidth() * 4);
        }
        return probe;
    }

    static DocumentModel modelOf(SamDocument sam, RawImage probe) {
        return sam.createDocumentModel(probe, sam.detectDocument(probe, DetectDocumentSpeed.ACCURATE));
    }

    static DocumentMetadata metadata(Template alignmentTemplate) {
        // The text and label rectangles are in normalized-document pixels, and the document is
        // 1200 wide, about 4.01 per card pixel. The text box 100..299 x 100..179 maps back to
        // roughly card pixels 25..75 x 25..45, inside card A's dark block. The label box 600..749
        // x 300..359 maps to about 150..187 x 75..90, which is light.
        Text text = Text.of(Rectangle.of(100, 100, 200, 80), 0, 2, 0, 0, "number", 0);
        Label label = Label.of(Rectangle.of(600, 300, 150, 60), "AB", null, 0, 0, null, null);
        return DocumentMetadata.of("card-a", "kind=test", List.of(FeatureModel.of(TestImages.GLYPHS)), List.of(SequencerModel.of(new byte[]{1})),
                List.of(text), List.of(label), alignmentTemplate, List.of(AuthenticityModel.of(new byte[]{(byte) 0xE0, (byte) 0xE0, (byte) 0xE0})),
                null, null, null, null);
    }

    @Test
    void metadataReachesTheModelAndItsBoxImagesComeFromTheNormalizedDocument() {
        DocumentModel model = modelOf(sam, probeOf(cardA()));
        DocumentMetadata metadata = metadata(templatesA.getAlignmentTemplate());
        List<Point> corners = CornerCoordinatesConverter.convertToPoints(CARD_CORNERS);

        // 299.0 / 189 is the width-to-height ratio of the card's corner distances.
        sam.setDocumentMetadata(model, metadata, corners, 299.0 / 189);

        assertSame(metadata, model.getMetadata());
        // The model keeps the very list it was given, so assertSame on it holds.
        assertSame(corners, ((DefaultDocumentModel) model).getCornerPoints());
        RawImage textBox = sam.getTextBoxImage(model, 0);
        assertEquals(200, textBox.getWidth());
        assertEquals(80, textBox.getHeight());
        assertEquals(DARK, rgb(textBox, 0, 0));
        assertEquals(DARK, rgb(textBox, 199, 79));
        RawImage labelBox = sam.getLabelBoxImage(model, 0);
        assertEquals(150, labelBox.getWidth());
        assertEquals(LIGHT, rgb(labelBox, 75, 30));
        assertTrue(sam.getDocumentColorSimilarity(model) > 0.9, "the alignment template reached the model");
        sam.finalizeDocumentModel(model);
    }

    @Test
    void createTemplatesGivesOneMatchingTemplateAnImageAndOneAlignmentTemplate() {
        // The image argument gives one matching template, and each image in the list gives
        // another, so there are 3. Entries 0 and 2 both come from card A and compare equal, while
        // card B's entry and the alignment template differ.
        Templates templates = sam.createTemplates(metadata(null), cardA(), List.of(cardB(), cardA()));

        assertEquals(3, templates.getMatchingTemplates().size());
        assertEquals(templates.getMatchingTemplates().get(0), templates.getMatchingTemplates().get(2));
        assertNotEquals(templates.getMatchingTemplates().get(0), templates.getMatchingTemplates().get(1));
        assertNotEquals(templates.getMatchingTemplates().get(0), templates.getAlignmentTemplate());
        // Creating templates for the same card again gives a result equal to the one made in
        // start, which the shared templates depend on.
        assertEquals(templatesA, sam.createTemplates(null, cardA(), List.of()));
    }

    @Test
    void findRanksTheProbesOwnCardFirst() {
        DocumentModel model = modelOf(sam, probeOf(cardA()));
        // Card B is placed first, so the probe's own card is expected at gallery index 1. The
        // limit of 5 exceeds the gallery size, so both entries come back.
        List<Template> gallery = List.of(templatesB.getMatchingTemplates().get(0), templatesA.getMatchingTemplates().get(0));

        List<FindResult> found = sam.find(model, gallery, 5);

        assertEquals(2, found.size());
        assertEquals(1, found.get(0).getIndex());
        assertTrue(found.get(0).getScore() > 0.95);
        assertTrue(found.get(1).getScore() < found.get(0).getScore());
        sam.finalizeDocumentModel(model);
    }

    @Test
    void matchDocumentFindsTheCardAndItsCornersInTheProbe() {
        DocumentModel model = modelOf(sam, probeOf(cardA()));
        List<Template> alignments = List.of(templatesB.getAlignmentTemplate(), templatesA.getAlignmentTemplate());
        List<Template> matchings = List.of(templatesB.getMatchingTemplates().get(0), templatesA.getMatchingTemplates().get(0));

        // The ratio map is keyed by alignment template. The expected ratio, 1.58, is the one given
        // for card A's template, the template that wins.
        MatchDocumentResult result = sam.matchDocument(model, alignments, matchings, Map.of(alignments.get(0), 1.3, alignments.get(1), 1.58));

        assertEquals(1, result.getGalleryTemplateIndex());
        assertEquals(1.58, result.getAlignmentAspectRatio());
        assertTrue(result.getAlignmentConfidence() > 0.95);
        assertTrue(result.getMatchingScore() > 0.95);
        assertEquals(null, result.getDebugInfo());
        for (int i = 0; i < 4; i++) {
            // Corners may be up to 3 pixels from the place where probeOf put the card.
            assertEquals(CARD_CORNERS[2 * i], result.getCornerPoints().get(i).getX(), 3, "x of corner " + i);
            assertEquals(CARD_CORNERS[2 * i + 1], result.getCornerPoints().get(i).getY(), 3, "y of corner " + i);
        }

        Map<Template, Double> withoutWinner = Map.of(alignments.get(0), 1.3);
        // If the map lacks the winning template's ratio, matchDocument fails with a
        // RuntimeException carrying this exact message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> sam.matchDocument(model, alignments, matchings, withoutWinner));
        assertEquals("Aspect ratio for alignment template is not available.", e.getMessage());
        sam.finalizeDocumentModel(model);
    }

    @Test
    void matchingScoresAreHighestForTheUprightTurn() {
        DocumentModel model = modelOf(sam, probeOf(cardA()));

        // The scores come back one per template in gallery order, each with a map that holds all
        // four turns.
        List<DocumentMatchingScoreResult> scores = sam.getDocumentMatchingScores(model, List.of(templatesA.getMatchingTemplates().get(0), templatesB.getMatchingTemplates().get(0)));

        assertEquals(2, scores.size());
        Map<ImageRotation, Double> own = scores.get(0).getRotationMatchingScoreMap();
        assertEquals(4, own.size());
        assertTrue(own.get(ImageRotation.ROTATION_0) > 0.95);
        for (ImageRotation turn : List.of(ImageRotation.ROTATION_90, ImageRotation.ROTATION_180, ImageRotation.ROTATION_270)) {
            assertTrue(own.get(turn) < own.get(ImageRotation.ROTATION_0), turn.name());
        }
        assertTrue(scores.get(1).getRotationMatchingScoreMap().get(ImageRotation.ROTATION_0) < own.get(ImageRotation.ROTATION_0));
        sam.finalizeDocumentModel(model);
    }

    @Test
    void dimensionsFollowTheRatioAndTheirOwnCornersAreFullyVisible() {
        DocumentModel model = modelOf(sam, probeOf(cardA()));

        ImageSize size = sam.getDocumentImageDimensions(model);

        assertEquals(1200, size.getWidth());
        // The width is fixed at 1200 and the height follows the ratio: 1200 / (299 / 189) = 758.5,
        // which rounds to 759.
        assertEquals(Math.round(1200 / (299.0 / 189)), size.getHeight());
        int w = size.getWidth() - 1, h = size.getHeight() - 1;
        // Points on the outermost pixels of the normalized document enclose it all, so the visible
        // ratio is exactly 1.0.
        assertEquals(1.0, sam.getVisibleDocumentAreaRatio(model, List.of(Point.of(0, 0), Point.of(w, 0), Point.of(w, h), Point.of(0, h))));
        sam.finalizeDocumentModel(model);
    }

    @Test
    void aMatchingTemplateIsNoAlignmentTemplate() {
        DocumentModel model = modelOf(sam, probeOf(cardA()));
        // A matching template placed in the alignment slot is refused with code 4, INVALID_DATA.
        DocumentMetadata wrong = metadata(templatesA.getMatchingTemplates().get(0));

        assertSamError(4, "INVALID_DATA", () -> sam.setDocumentMetadata(model, wrong, CornerCoordinatesConverter.convertToPoints(CARD_CORNERS), 1.58));
        sam.finalizeDocumentModel(model);
    }
}
