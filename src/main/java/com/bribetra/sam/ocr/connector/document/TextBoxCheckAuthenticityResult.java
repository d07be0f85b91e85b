/*
 * Holds an overall authenticity confidence for a text box plus a list of partial confidences, each
 * in 0.0..1.0 or exactly -1.0. of() is the only way in, and every value is checked before any
 * field is set.
 */
package com.bribetra.sam.ocr.connector.document;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public final class TextBoxCheckAuthenticityResult {

    private final double confidence;
    private final List<Double> partialConfidences;

    private TextBoxCheckAuthenticityResult(double confidence, List<Double> partialConfidences) {
        if ((Double.compare(confidence, 0) < 0 && Double.compare(confidence, -1.0) != 0) || Double.compare(confidence, 1.0) > 0) {
            throw new IllegalArgumentException("'confidence' must be in the range 0.0..1.0 or it's -1");
        }

        // The list is iterated without a prior null test, so a null list throws
        // NullPointerException and a null element fails on unboxing. An empty list passes.
        for (Double partialConfidence : partialConfidences) {
            if ((Double.compare(partialConfidence, 0) < 0 && Double.compare(partialConfidence, -1.0) != 0) || Double.compare(partialConfidence, 1.0) > 0) {
                throw new IllegalArgumentException("'partialConfidence' must be in the range 0.0..1.0 or it's -1");
            }
        }

        this.confidence = confidence;
        // A read-only view of the caller's list, so changes made to that list later still appear
        // here.
        this.partialConfidences = Collections.unmodifiableList(partialConfidences);
    }

    public static TextBoxCheckAuthenticityResult of(double confidence, List<Double> partialConfidences) {
        return new TextBoxCheckAuthenticityResult(confidence, partialConfidences);
    }

    public double getConfidence() {
        return confidence;
    }

    public List<Double> getPartialConfidences() {
        return partialConfidences;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
