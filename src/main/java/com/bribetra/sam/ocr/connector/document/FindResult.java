/*
 * Immutable pair of a gallery position and a score, validated once when built.
 */
package com.bribetra.sam.ocr.connector.document;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * One gallery template found for a probe: its index in the gallery and its score.
 */
public final class FindResult {
    private final int index;
    private final double score;

    private FindResult(int index, double score) {
        // Only the lower bound is checked, so an index past the end of the gallery is accepted.
        if (index < 0) {
            throw new IllegalArgumentException("'index' must not be less than 0");
        }
        // Both ends are allowed, so 0.0 and 1.0 pass while 1.0001 throws. Double.compare also
        // rejects NaN and -0.0.
        if (Double.compare(score, 0) < 0 || Double.compare(score, 1.0) > 0) {
            throw new IllegalArgumentException("'score' must be in the range 0.0..1.0");
        }

        this.index = index;
        this.score = score;
    }

    public int getIndex() {
        return index;
    }

    public double getScore() {
        return score;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @NotNull
    public static FindResult of(int index, double score) {
        return new FindResult(index, score);
    }
}
