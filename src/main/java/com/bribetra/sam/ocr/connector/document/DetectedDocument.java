/*
 * Immutable detection result. The corners are required, the ratio is stored without checks, and
 * the debug image is optional. The nested DebugInfo wraps a RawImage and may itself hold null.
 */
package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.dto.RawImage;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * A document found in an image: its width/height ratio and its corners. debugInfo may be null.
 */
public final class DetectedDocument {
    /**
     * Any double is accepted, including zero, negatives and NaN. ReadCard passes this value on
     * unchanged when it sets metadata.
     */
    private final double documentRatio;
    private final CardCorners cardCorners;
    private final DebugInfo debugInfo;

    /**
     * Only cardCorners is validated here. Because its constructor is private, any CardCorners has
     * already passed its own count and confidence checks.
     */
    private DetectedDocument(double documentRatio, @NotNull CardCorners cardCorners, DebugInfo debugInfo) {
        if (cardCorners == null) {
            throw new IllegalArgumentException("'cardCorners' must not be null");
        }

        this.documentRatio = documentRatio;
        this.cardCorners = cardCorners;
        this.debugInfo = debugInfo;
    }

    public double getDocumentRatio() {
        return documentRatio;
    }

    public CardCorners getCardCorners() {
        return cardCorners;
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @NotNull
    public static DetectedDocument of(double documentRatio, @NotNull CardCorners cardCorners, DebugInfo debugInfo) {
        return new DetectedDocument(documentRatio, cardCorners, debugInfo);
    }

    /**
     * The image the detection ran on, kept for inspection.
     */
    public static final class DebugInfo {
        private final RawImage image;

        /**
         * There is no null check, so DebugInfo.of(null) yields an instance whose getImage returns
         * null.
         */
        private DebugInfo(RawImage image) {
            this.image = image;
        }

        public RawImage getImage() {
            return image;
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }

        @NotNull
        public static DebugInfo of(RawImage image) {
            return new DebugInfo(image);
        }
    }
}
