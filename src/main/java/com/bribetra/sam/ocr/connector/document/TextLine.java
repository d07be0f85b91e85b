package com.bribetra.sam.ocr.connector.document;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * <p>Data stored in this class describes a single text line with all of it characters.</p>
 */
public final class TextLine {
    private final String value;
    private final double confidence;
    private final double resizeFactor;

    private final List<Point> charactersCoordinates;

    /**
     * <p>Initializes a new instance of the {@link TextLine} class.</p>
     *
     * @param value                 the string representation of the text line
     * @param confidence            the overall confidence of text line
     * @param resizeFactor          factor used to resize the text line for recognition
     * @param charactersCoordinates a list of all characters coordinates (pixels) within the text line
     */
    private TextLine(@NotNull String value, double confidence, double resizeFactor, @NotNull List<Point> charactersCoordinates) {
        // Null checks come before the range check. An empty value and an empty coordinate list are
        // both accepted.
        if (value == null) {
            throw new IllegalArgumentException("'value' must not be null");
        }
        if (charactersCoordinates == null) {
            throw new IllegalArgumentException("'charactersCoordinates' must not be null");
        }
        // Double.compare ranks NaN above 1.0 and -0.0 below 0.0, so both are rejected.
        // resizeFactor has no check at all, so zero or negative values are stored as given.
        if (Double.compare(confidence, 0) < 0 || Double.compare(confidence, 1.0) > 0) {
            throw new IllegalArgumentException("'confidence' must be in the range 0.0..1.0");
        }

        this.value = value;
        this.confidence = confidence;
        this.resizeFactor = resizeFactor;
        // The coordinate list is kept as the caller's own list, not copied or wrapped, so changes
        // to it stay visible through getCharactersCoordinates.
        this.charactersCoordinates = charactersCoordinates;
    }

    /**
     * <p>Gets the string representation of the text line.</p>
     *
     * @return the string representation of the text line
     */
    public String getValue() {
        return value;
    }

    /**
     * <p>Gets the overall confidence of text line.</p>
     *
     * @return the overall confidence of text line [0.0..1.0]
     */
    public double getConfidence() {
        return confidence;
    }

    /**
     * <p>Gets the factor used to resize the text line for recognition.</p>
     *
     * @return the factor used to resize the text line for recognition
     */
    public double getResizeFactor() {
        return resizeFactor;
    }

    /**
     * <p>Gets the list of all characters coordinates (pixels) within the text line.</p>
     *
     * @return the list of all characters coordinates (pixels) within the text line
     */

    public List<Point> getCharactersCoordinates() {
        return charactersCoordinates;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    public static TextLine of(@NotNull String value, double confidence, double resizeFactor, @NotNull List<Point> charactersCoordinates) {
        return new TextLine(value, confidence, resizeFactor, charactersCoordinates);
    }
}
