package com.bribetra.sam.ocr.connector.document;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * <p>Data stored in this class describes the whole document with all associated text lines.</p>
 */
public final class RecognizedText {
    private final List<TextLine> textLines;
    private final double confidence;

    /**
     * <p>Initializes a new instance of the {@link RecognizedText} class.</p>
     *
     * @param textLines  a list of all {@link TextLine} with the document
     * @param confidence the overall confidence of document text
     */
    private RecognizedText(List<TextLine> textLines, double confidence) {
        // Only null is refused; an empty list is accepted. The list is kept as given, with no copy
        // or wrapper, so it stays mutable through getTextLines.
        if (textLines == null) {
            throw new IllegalArgumentException("'textLines' must not be null");
        }

        // NaN and -0.0 fall outside the range under Double.compare and are rejected.
        if (Double.compare(confidence, 0) < 0 || Double.compare(confidence, 1.0) > 0) {
            throw new IllegalArgumentException("'confidence' must be in the range 0.0..1.0");
        }

        this.textLines = textLines;
        this.confidence = confidence;
    }

    /**
     * <p>Gets {@link TextLine}s.</p>
     *
     * @return a list of {@link TextLine}s
     */
    public List<TextLine> getTextLines() {
        return textLines;
    }

    /**
     * <p>Gets the overall confidence of document text.</p>
     *
     * @return the overall confidence of document text [0.0..1.0]
     */
    public double getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    public static RecognizedText of(@NotNull List<TextLine> textLines, double confidence) {
        return new RecognizedText(textLines, confidence);
    }
}
