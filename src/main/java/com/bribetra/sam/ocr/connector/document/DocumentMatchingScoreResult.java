/*
 * Wraps a map from ImageRotation to score, rejecting only a null map.
 */
package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.image.ImageRotation;

import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * The matching scores of one gallery template, one for each turn of the probe.
 */
public final class DocumentMatchingScoreResult {
    /**
     * The map is stored without copying and is not checked for all four rotations, for null values
     * or for the score range. A missing rotation makes get return null.
     */
    private final Map<ImageRotation, Double> rotationMatchingScoreMap;

    /**
     * An empty map passes this check.
     */
    private DocumentMatchingScoreResult(@NotNull Map<ImageRotation, Double> rotationMatchingScoreMap) {
        if (rotationMatchingScoreMap == null) {
            throw new IllegalArgumentException("'rotationMatchingScoreMap' must not be null");
        }

        this.rotationMatchingScoreMap = rotationMatchingScoreMap;
    }

    public Map<ImageRotation, Double> getRotationMatchingScoreMap() {
        return rotationMatchingScoreMap;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @NotNull
    public static DocumentMatchingScoreResult of(@NotNull Map<ImageRotation, Double> rotationMatchingScoreMap) {
        return new DocumentMatchingScoreResult(rotationMatchingScoreMap);
    }
}
