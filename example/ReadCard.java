/*
 * Runs one card image through the read path of SamDocument. It loads the file into an RGBA
 * RawImage, detects the card, and prints its corners, ratio and image quality scores. It then
 * builds a document model, attaches metadata with one text box covering the whole document, and
 * prints the recognized text lines. The DetectedDocument is used twice: to create the model, and
 * again for its corner points and ratio when metadata is set.
 */
import com.bribetra.sam.ocr.connector.dto.ImageParameters;
import com.bribetra.sam.ocr.connector.dto.RawImage;
import com.bribetra.sam.ocr.connector.dto.Rectangle;
import com.bribetra.sam.ocr.connector.dto.Version;
import com.bribetra.sam.ocr.connector.document.DetectDocumentSpeed;
import com.bribetra.sam.ocr.connector.document.DetectedDocument;
import com.bribetra.sam.ocr.connector.document.DocumentMetadata;
import com.bribetra.sam.ocr.connector.document.DocumentModel;
import com.bribetra.sam.ocr.connector.document.FeatureModel;
import com.bribetra.sam.ocr.connector.document.RecognizedText;
import com.bribetra.sam.ocr.connector.document.SamDocument;
import com.bribetra.sam.ocr.connector.document.SequencerModel;
import com.bribetra.sam.ocr.connector.document.Text;
import com.bribetra.sam.ocr.connector.document.TextLine;
import com.bribetra.sam.ocr.connector.image.ImageSize;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Example: reads the card in an image file (PNG or JPEG) with the stand-in's glyph set as feature
 * model. Not part of the library; README.md gives the command that runs it.
 */
public class ReadCard {

    public static void main(String[] args) throws IOException {
        // Exactly one argument is accepted. Exit status 2 marks a usage error, while read exits
        // with 1 for a file it cannot use.
        if (args.length != 1) {
            System.err.println("usage: ReadCard IMAGE_FILE");
            System.exit(2);
        }
        RawImage image = read(Path.of(args[0]));

        SamDocument sam = SamDocument.getInstance();
        Version version = sam.getVersion();
        System.out.printf("library version: %d.%d.%d%n", version.getMajor(), version.getMinor(), version.getPatch());

        // ACCURATE is sent to native code by its id, 0.
        DetectedDocument detected = sam.detectDocument(image, DetectDocumentSpeed.ACCURATE);
        System.out.println("corners: " + detected.getCardCorners().getCornerPointList().stream().map(p -> "(" + p.getX() + ", " + p.getY() + ")").toList());
        System.out.printf("ratio: %.3f, confidence: %.3f%n", detected.getDocumentRatio(), detected.getCardCorners().getConfidence());
        ImageParameters parameters = sam.getDocumentImageParameters(image);
        System.out.printf("brightness: %.3f, sharpness: %.3f, hotspots: %.3f%n", parameters.getBrightness(), parameters.getSharpness(), parameters.getHotspotsScore());

        // The model is created before the try block, so a failed creation leaves nothing to
        // finalize. Every later failure, including an IOException while reading the glyph file,
        // still reaches finalizeDocumentModel.
        DocumentModel model = sam.createDocumentModel(image, detected);
        try {
            ImageSize size = sam.getDocumentImageDimensions(model);
            // The box starts at the origin and spans the full dimensions reported for the model,
            // so it covers the whole document image; Rectangle throws if either dimension is 0.
            Text wholeDocument = Text.of(Rectangle.of(0, 0, size.getWidth(), size.getHeight()), 0, 10, 0, 0, null, null);
            // The path is relative to the working directory, so the example must be started from
            // the folder that contains stubs.
            FeatureModel glyphs = FeatureModel.of(Files.readAllBytes(Path.of("stubs/glyphs.bin")));
            // With one feature model and one sequencer model, index 0 is the only valid model
            // index. Labels and authenticity models are empty lists because the constructor
            // refuses null lists; the template and the four document-wide models stay null.
            DocumentMetadata metadata = DocumentMetadata.of("example", null, List.of(glyphs), List.of(SequencerModel.of(new byte[]{1})),
                    List.of(wholeDocument), List.of(), null, List.of(), null, null, null, null);
            sam.setDocumentMetadata(model, metadata, detected.getCardCorners().getCornerPointList(), detected.getDocumentRatio());

            // Only the first text box, index 0, is requested, and get(0) takes its result, which
            // may be null.
            RecognizedText text = sam.recognizeTexts(model, List.of(0), 0, 200).get(0);
            System.out.println("text:");
            // A null result prints an empty text section instead of failing.
            for (TextLine line : text == null ? List.<TextLine>of() : text.getTextLines()) {
                System.out.printf("  %s (confidence %.2f)%n", line.getValue(), line.getConfidence());
            }
        } finally {
            sam.finalizeDocumentModel(model);
        }
    }

    /** The file's pixels as RGBA, 4 bytes a pixel; says plainly when it cannot be read. */
    private static RawImage read(Path file) {
        BufferedImage picture = null;
        try {
            // A missing path or a directory skips ImageIO. ImageIO.read returns null when no
            // installed reader decodes the file, and an IOException is treated the same way, so
            // every failure reaches one null check.
            picture = Files.isRegularFile(file) ? ImageIO.read(file.toFile()) : null;
        } catch (IOException e) {
            picture = null;
        }
        if (picture == null) {
            // Files.exists separates the two failures: an existing file that did not decode is
            // reported as not an image.
            System.err.println(Files.exists(file) ? "not an image: " + file : "no such file: " + file);
            System.exit(1);
        }
        int width = picture.getWidth(), height = picture.getHeight();
        // Four bytes for each pixel in row-major order; a 3 by 2 image needs 24 bytes.
        byte[] bytes = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // getRGB returns the pixel packed as ARGB. Pixel (2, 1) of a 5-pixel-wide image
                // starts at byte (1 * 5 + 2) * 4 = 28.
                int argb = picture.getRGB(x, y), i = (y * width + x) * 4;
                // Each cast keeps the low 8 bits of the shifted value, so 0x80FF4020 becomes R
                // 0xFF, G 0x40, B 0x20 and alpha 0x80 last, which reorders ARGB into RGBA.
                bytes[i] = (byte) (argb >> 16);
                bytes[i + 1] = (byte) (argb >> 8);
                bytes[i + 2] = (byte) argb;
                bytes[i + 3] = (byte) (argb >>> 24);
            }
        }
        return RawImage.of(width, height, bytes);
    }
}
