/*
 * Holds an immutable pair of doubles, a visible area and a confidence, each checked when built to
 * lie within 0.0 to 1.0 inclusive.
 */
package com.bribetra.sam.ocr.connector.document;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Pairs a visible area value with its confidence. The constructor is private; build instances
 * through of().
 */
public final class VisibleDocumentAreaResult {
    private final double visibleArea;
    private final double confidence;

    private VisibleDocumentAreaResult(double visibleArea, double confidence) {
        // Double.compare rejects NaN, which sorts above 1.0, and also -0.0, which sorts below 0.0;
        // 1.0 passes, 1.0001 throws.
        if ((Double.compare(visibleArea, 0.0) < 0) || (Double.compare(visibleArea, 1.0) > 0)) {
            throw new IllegalArgumentException("'visibleArea' must be in the range 0.0..1.0");
        }

        // Runs after the visibleArea check, so when both values are out of range the exception
        // names visibleArea.
        if ((Double.compare(confidence, 0.0) < 0) || (Double.compare(confidence, 1.0) > 0)) {
            throw new IllegalArgumentException("'confidence' must be in the range 0.0..1.0");
        }

        this.visibleArea = visibleArea;
        this.confidence = confidence;
    }

    public static VisibleDocumentAreaResult of(double visibleArea, double confidence) {
        return new VisibleDocumentAreaResult(visibleArea, confidence);
    }

    public double getVisibleArea() {
        return visibleArea;
    }

    public double getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
