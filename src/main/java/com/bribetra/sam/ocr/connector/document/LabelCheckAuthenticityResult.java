package com.bribetra.sam.ocr.connector.document;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The label twin of TextBoxCheckAuthenticityResult, which checks and holds the values under the
 * same rules: each confidence is in the range 0.0..1.0 or exactly -1.0.
 */
public final class LabelCheckAuthenticityResult {

    private final TextBoxCheckAuthenticityResult result;

    private LabelCheckAuthenticityResult(double confidence, List<Double> partialConfidences) {
        this.result = TextBoxCheckAuthenticityResult.of(confidence, partialConfidences);
    }

    public static LabelCheckAuthenticityResult of(double confidence, List<Double> partialConfidences) {
        return new LabelCheckAuthenticityResult(confidence, partialConfidences);
    }

    public double getConfidence() {
        return result.getConfidence();
    }

    public List<Double> getPartialConfidences() {
        return result.getPartialConfidences();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
