/*
 * Holds one immutable result of a label similarity check: a confidence plus an x/y position.
 * Instances come only from of(), which passes through the constructor's range check.
 */
package com.bribetra.sam.ocr.connector.document;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public final class LabelCheckSimilarityResult {

    private final double confidence;
    private final int xPos;
    private final int yPos;

    private LabelCheckSimilarityResult(double confidence, int xPos, int yPos) {
        // Accepts 0.0..1.0 or exactly -1.0. For example, -0.5 is below 0 and is not -1, so it
        // throws. Double.compare also orders -0.0 below 0.0 and NaN above 1.0, so both of those
        // are rejected too.
        if ((Double.compare(confidence, 0) < 0 && Double.compare(confidence, -1.0) != 0) || Double.compare(confidence, 1.0) > 0) {
            throw new IllegalArgumentException("'confidence' must be in the range 0.0..1.0 or it's -1");
        }

        this.confidence = confidence;
        this.xPos = xPos;
        this.yPos = yPos;
    }

    public static LabelCheckSimilarityResult of(double confidence, int xPos, int yPos) {
        return new LabelCheckSimilarityResult(confidence, xPos, yPos);
    }

    public double getConfidence() {
        return confidence;
    }

    public int getXPos() {
        return xPos;
    }

    public int getYPos() {
        return yPos;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
