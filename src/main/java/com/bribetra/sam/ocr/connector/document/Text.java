/*
 * Holds settings for one text region: a rectangle, a scale, a row limit, a properties string and
 * three model indices, built only through of(). Only the rectangle is checked; the rest are stored
 * as passed, so negative indices, a zero scale or a null properties string are all accepted.
 */
package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.dto.Rectangle;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public final class Text {
    private final Rectangle roi;
    private final double scale;
    private final int maxRow;

    private final String properties;
    private final int featureModelIndex;
    private final int sequencerModelIndex;
    /**
     * Boxed, unlike the other two indices, so it can be null. Unboxing it into an int without a
     * null check throws NullPointerException.
     */
    private final Integer authenticityModelIndex;

    /**
     * Parameter order differs from field order: properties comes after the two int indices.
     * Callers of of() must therefore pass it sixth, just before the authenticity index.
     */
    private Text(@NotNull Rectangle roi, double scale, int maxRow, int featureModelIndex, int sequencerModelIndex, String properties, Integer authenticityModelIndex) {
        if (roi == null) {
            throw new IllegalArgumentException("'roi' must not be null");
        }

        this.roi = roi;
        this.scale = scale;
        this.maxRow = maxRow;
        this.properties = properties;
        this.featureModelIndex = featureModelIndex;
        this.sequencerModelIndex = sequencerModelIndex;
        this.authenticityModelIndex = authenticityModelIndex;
    }

    public Rectangle getRoi() {
        return roi;
    }

    public double getScale() {
        return scale;
    }

    public String getProperties() {
        return properties;
    }

    public int getFeatureModelIndex() {
        return featureModelIndex;
    }

    public int getSequencerModelIndex() {
        return sequencerModelIndex;
    }

    public int getMaxRow() {
        return maxRow;
    }

    /**
     * Gets an index of authenticity model.
     *
     * @return the index of authenticity model, may be null
     */
    public Integer getAuthenticityModelIndex() {
        return authenticityModelIndex;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    public static Text of(@NotNull Rectangle roi, double scale, int maxRow, int featureModelIndex, int sequencerModelIndex, String properties, Integer authenticityModelIndex) {
        return new Text(roi, scale, maxRow, featureModelIndex, sequencerModelIndex, properties, authenticityModelIndex);
    }
}
