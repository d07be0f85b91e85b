/*
 * Carries the outcome of matching a document image: a template index, four corner points, an
 * alignment confidence and aspect ratio, a matching score and a DebugInfo. The static of()
 * factories are the only way to build either class. The outer constructor checks the index, the
 * corner count and both scores before storing anything. DebugInfo is built separately through its
 * own of() and passed in unchecked, so it may be null. All fields are final, and toString reflects
 * over them in the short-prefix style.
 */
package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.dto.RawImage;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public final class MatchDocumentResult {
    /**
     * Must be zero or more; the constructor rejects negatives.
     */
    private final int galleryTemplateIndex;

    /**
     * Always exactly four entries. It is held as an unmodifiable view, so this class cannot change
     * it, but later changes the caller makes to the passed list still show through.
     */
    private final List<Point> cornerPoints;
    private final double alignmentConfidence;
    /**
     * The only numeric field with no range check, so any double, negative or NaN included, is
     * stored.
     */
    private final double alignmentAspectRatio;
    private final double matchingScore;
    private final DebugInfo debugInfo;

    private MatchDocumentResult(int galleryTemplateIndex, @NotNull List<Point> cornerPoints, double alignmentConfidence, double alignmentAspectRatio, double matchingScore, DebugInfo debugInfo) {
        if (galleryTemplateIndex < 0) {
            throw new IllegalArgumentException("'galleryTemplateIndex' must not be less than 0");
        }

        if (cornerPoints == null) {
            throw new IllegalArgumentException("'cornerPoints' must not be null");
        }

        // Checked after the null test, since size() on null would throw NullPointerException
        // instead of this IllegalArgumentException.
        if (cornerPoints.size() != 4) {
            throw new IllegalArgumentException("'cornerPoints' must contain 4 points");
        }

        // The range is closed, so 0.0 and 1.0 both pass. NaN fails because Double.compare sorts it
        // above 1.0, and -0.0 fails because it sorts below 0.0.
        if (Double.compare(alignmentConfidence, 0) < 0 || Double.compare(alignmentConfidence, 1.0) > 0) {
            throw new IllegalArgumentException("'alignmentConfidence' must be in the range 0.0..1.0");
        }

        if (Double.compare(matchingScore, 0) < 0 || Double.compare(matchingScore, 1.0) > 0) {
            throw new IllegalArgumentException("'matchingScore' must be in the range 0.0..1.0");
        }

        this.galleryTemplateIndex = galleryTemplateIndex;
        this.cornerPoints = Collections.unmodifiableList(cornerPoints);
        this.alignmentConfidence = alignmentConfidence;
        this.alignmentAspectRatio = alignmentAspectRatio;
        this.matchingScore = matchingScore;
        // Stored without a null check, so getDebugInfo() may return null.
        this.debugInfo = debugInfo;
    }

    public int getGalleryTemplateIndex() {
        return galleryTemplateIndex;
    }

    public List<Point> getCornerPoints() {
        return cornerPoints;
    }

    public double getAlignmentConfidence() {
        return alignmentConfidence;
    }

    public double getAlignmentAspectRatio() {
        return alignmentAspectRatio;
    }

    public double getMatchingScore() {
        return matchingScore;
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Groups two normalized images and a list of alignment points. None of its three fields are
     * checked, and the list is stored as given, not wrapped.
     */
    public static class DebugInfo {
        private final RawImage imageNormalizedForMatch;
        private final RawImage imageNormalizedForAlignment;
        private final List<Point> alignmentPoints;

        private DebugInfo(RawImage imageNormalizedForMatch, RawImage imageNormalizedForAlignment, List<Point> alignmentPoints) {
            this.imageNormalizedForMatch = imageNormalizedForMatch;
            this.imageNormalizedForAlignment = imageNormalizedForAlignment;
            this.alignmentPoints = alignmentPoints;
        }

        public static DebugInfo of(RawImage imageNormalizedForMatch, RawImage imageNormalizedForAlignment, List<Point> alignmentPoints) {
            return new DebugInfo(imageNormalizedForMatch, imageNormalizedForAlignment, alignmentPoints);
        }

        public RawImage getImageNormalizedForMatch() {
            return imageNormalizedForMatch;
        }

        public RawImage getImageNormalizedForAlignment() {
            return imageNormalizedForAlignment;
        }

        public List<Point> getAlignmentPoints() {
            return alignmentPoints;
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    public static MatchDocumentResult of(int galleryTemplateIndex, @NotNull List<Point> cornerPoints, double alignmentConfidence, double alignmentAspectRatio, double matchingScore, DebugInfo debugInfo) {
        return new MatchDocumentResult(galleryTemplateIndex, cornerPoints, alignmentConfidence, alignmentAspectRatio, matchingScore, debugInfo);
    }
}
