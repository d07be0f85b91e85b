/*
 * Value object checked once at construction: four corner points and a detection confidence between
 * 0 and 1, read back through DetectedDocument.
 */
package com.bribetra.sam.ocr.connector.document;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * The four corners of a document, top-left, top-right, bottom-right and bottom-left, with the
 * confidence of their detection.
 */
public final class CardCorners {
    private final List<Point> cornerPointList;
    private final double confidence;

    private CardCorners(@NotNull List<Point> cornerPointList, double confidence) {
        if (cornerPointList == null) {
            throw new IllegalArgumentException("'cornerPointList' must not be null");
        }
        // Only the count is checked. The points may be null or repeated, and their order is not
        // verified.
        if (cornerPointList.size() != 4) {
            throw new IllegalArgumentException("'cornerPointList' must contain 4 points");
        }
        // Double.compare orders NaN above 1.0 and -0.0 below 0, so both are rejected, while 0.0
        // and 1.0 pass.
        if (Double.compare(confidence, 0) < 0 || Double.compare(confidence, 1.0) > 0) {
            throw new IllegalArgumentException("'confidence' must be in the range 0.0..1.0");
        }

        // The list is kept as given, so a caller that changes it later changes these corners after
        // validation.
        this.cornerPointList = cornerPointList;
        this.confidence = confidence;
    }

    public List<Point> getCornerPointList() {
        return cornerPointList;
    }

    public double getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @NotNull
    public static CardCorners of(@NotNull List<Point> cornerPointList, double confidence) {
        return new CardCorners(cornerPointList, confidence);
    }
}
