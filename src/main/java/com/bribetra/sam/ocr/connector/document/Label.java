/*
 * Immutable description of a document label. Only its area is validated; content, scale,
 * properties and indices into the model lists of DocumentMetadata are optional.
 */
package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.dto.Rectangle;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Describes one label of a document: its area and the content it is expected to hold. Only roi
 * is validated; scale and the model indices may be null, which native code reads as 0.
 */
public final class Label {
    private final Rectangle roi;
    private final String content;
    /**
     * Boxed so that an absent scale can be told apart from one, and no range is checked.
     */
    private final Double scale;
    /**
     * Each index refers to a position in the matching DocumentMetadata list and is not checked
     * here for sign or size, so -1, or 5 with only two models, is accepted.
     */
    private final Integer featureModelIndex;
    private final Integer sequencerModelIndex;
    private final String properties;
    /**
     * Points into DocumentMetadata.getAuthenticityModels under the same unchecked rule.
     */
    private final Integer authenticityModelIndex;

    /**
     * Only roi is checked for null. Any Rectangle already has a width and height of at least 1.
     */
    private Label(@NotNull Rectangle roi, String content, Double scale, Integer featureModelIndex, Integer sequencerModelIndex, String properties, Integer authenticityModelIndex) {
        if (roi == null) {
            throw new IllegalArgumentException("'roi' must not be null");
        }

        this.roi = roi;
        this.content = content;
        this.scale = scale;
        this.featureModelIndex = featureModelIndex;
        this.sequencerModelIndex = sequencerModelIndex;
        this.properties = properties;
        this.authenticityModelIndex = authenticityModelIndex;
    }

    public Rectangle getRoi() {
        return roi;
    }

    public String getContent() {
        return content;
    }

    public Double getScale() {
        return scale;
    }

    public Integer getFeatureModelIndex() {
        return featureModelIndex;
    }

    public Integer getSequencerModelIndex() {
        return sequencerModelIndex;
    }

    public String getProperties() {
        return properties;
    }

    public Integer getAuthenticityModelIndex() {
        return authenticityModelIndex;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Forwards all arguments unchanged to the constructor.
     */
    @NotNull
    public static Label of(@NotNull Rectangle roi, String content, Double scale, Integer featureModelIndex, Integer sequencerModelIndex, String properties, Integer authenticityModelIndex) {
        return new Label(roi, content, scale, featureModelIndex, sequencerModelIndex, properties, authenticityModelIndex);
    }
}
