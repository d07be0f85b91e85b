/*
 * Holds the Java side of one native document model. The native pointer, the source image and the
 * optional detection result are fixed at creation. Metadata and corner points start null and are
 * filled in later through the setters. Getters return the stored objects themselves, so callers
 * share the instances that were passed in.
 */
package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.dto.RawImage;
import com.sun.jna.Pointer;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * The DocumentModel that SamDocument creates. Metadata and corner points are set by SamDocument
 * once native code has accepted them.
 */
public final class DefaultDocumentModel implements DocumentModel {
    /**
     * Handle to native memory that nothing in this class frees; ReadCard releases it with
     * finalizeDocumentModel when done.
     */
    private final Pointer model;
    private final RawImage image;
    /**
     * Not null-checked, so a model can exist without a detection result.
     */
    private final DetectedDocument detectedDocument;
    private final SamDocument samDocument;
    /**
     * Metadata and corner points stay null until a setter runs. The setters accept null, perform
     * no checks, and are not guarded for concurrent use.
     */
    private DocumentMetadata metadata;
    private List<Point> cornerPoints;

    private DefaultDocumentModel(@NotNull Pointer model, @NotNull RawImage image, DetectedDocument detectedDocument, @NotNull SamDocument samDocument) {
        if (model == null) {
            throw new IllegalArgumentException("'model' must not be null");
        }
        if (image == null) {
            throw new IllegalArgumentException("'image' must not be null");
        }
        if (samDocument == null) {
            throw new IllegalArgumentException("'samDocument' must not be null");
        }

        this.model = model;
        this.image = image;
        this.detectedDocument = detectedDocument;
        this.samDocument = samDocument;
    }

    @Override
    public Pointer getModel() {
        return model;
    }

    @Override
    public RawImage getImage() {
        return image;
    }

    @Override
    public DetectedDocument getDetectedDocument() {
        return detectedDocument;
    }

    @Override
    public DocumentMetadata getMetadata() {
        return metadata;
    }

    /**
     * Replaces any earlier metadata without comparing it to the native model.
     */
    public void setMetadata(DocumentMetadata metadata) {
        this.metadata = metadata;
    }

    public List<Point> getCornerPoints() {
        return cornerPoints;
    }

    public void setCornerPoints(List<Point> cornerPoints) {
        this.cornerPoints = cornerPoints;
    }

    /**
     * Reflection prints every field, including the pointer, the image and the SamDocument, through
     * their own toString.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    @NotNull
    public static DefaultDocumentModel of(@NotNull Pointer model, @NotNull RawImage image, DetectedDocument detectedDocument, @NotNull SamDocument samDocument) {
        return new DefaultDocumentModel(model, image, detectedDocument, samDocument);
    }
}
