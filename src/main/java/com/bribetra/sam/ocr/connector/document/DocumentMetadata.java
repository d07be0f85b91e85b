/*
 * Immutable holder of everything that describes one document type; ReadCard passes one to
 * SamDocument.setDocumentMetadata. The five list fields must be non-null but may be empty. The id,
 * properties, template and four document-wide models may be null. Nothing checks that the indices
 * inside texts and labels fall within the model lists, so whoever builds the object must keep them
 * consistent.
 */
package com.bribetra.sam.ocr.connector.document;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * What is known of a kind of document: its models, text boxes, labels and templates. Text boxes
 * and labels hold indices into the model lists. The alignment template may be null, and so may
 * the four document-wide models, which only wild-image text patches use.
 */
public final class DocumentMetadata {
    /**
     * Neither the id nor the properties is validated; both may be null.
     */
    private final String id;
    private final String properties;
    /**
     * Text boxes and labels refer to models by position, so reordering or removing an entry
     * changes which model they use.
     */
    private final List<FeatureModel> featureModels;
    private final List<SequencerModel> sequencerModels;
    private final List<Text> texts;
    private final List<Label> labels;
    private final Template alignmentTemplate;
    /**
     * May be empty, as ReadCard passes it; Label.authenticityModelIndex points into this list.
     */
    private final List<AuthenticityModel> authenticityModels;
    /**
     * The four document-wide models are optional and unchecked.
     */
    private final TextPatchesDetector documentTextPatchesDetector;
    private final TextPatchClassifier documentTextPatchClassifier;
    private final FeatureModel documentFeatureModel;
    private final SequencerModel documentSequencerModel;

    private DocumentMetadata(String id, String properties, @NotNull List<FeatureModel> featureModels, @NotNull List<SequencerModel> sequencerModels,
                             @NotNull List<Text> texts, @NotNull List<Label> labels, Template alignmentTemplate, @NotNull List<AuthenticityModel> authenticityModels,
                             TextPatchesDetector documentTextPatchesDetector, TextPatchClassifier documentTextPatchClassifier,
                             FeatureModel documentFeatureModel, SequencerModel documentSequencerModel) {
        // Only the lists are checked for null. Their elements are not checked, and an empty list
        // passes, as labels do in ReadCard.
        if (featureModels == null) {
            throw new IllegalArgumentException("'featureModels' must not be null");
        }
        if (sequencerModels == null) {
            throw new IllegalArgumentException("'sequencerModels' must not be null");
        }
        if (texts == null) {
            throw new IllegalArgumentException("'texts' must not be null");
        }
        if (labels == null) {
            throw new IllegalArgumentException("'labels' must not be null");
        }
        if (authenticityModels == null) {
            throw new IllegalArgumentException("'authenticityModels' must not be null");
        }

        // Lists are stored without copying, so changes a caller makes afterwards show through the
        // getters.
        this.id = id;
        this.properties = properties;
        this.featureModels = featureModels;
        this.sequencerModels = sequencerModels;
        this.texts = texts;
        this.labels = labels;
        this.alignmentTemplate = alignmentTemplate;
        this.authenticityModels = authenticityModels;
        this.documentTextPatchesDetector = documentTextPatchesDetector;
        this.documentTextPatchClassifier = documentTextPatchClassifier;
        this.documentFeatureModel = documentFeatureModel;
        this.documentSequencerModel = documentSequencerModel;
    }

    public String getId() {
        return id;
    }

    public String getProperties() {
        return properties;
    }

    /**
     * Returns the stored list itself, which callers share with this object.
     */
    public List<FeatureModel> getFeatureModels() {
        return featureModels;
    }

    public List<SequencerModel> getSequencerModels() {
        return sequencerModels;
    }

    public List<Text> getTexts() {
        return texts;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public Template getAlignmentTemplate() {
        return alignmentTemplate;
    }

    public List<AuthenticityModel> getAuthenticityModels() {
        return authenticityModels;
    }

    public TextPatchesDetector getDocumentTextPatchesDetector() {
        return documentTextPatchesDetector;
    }

    public TextPatchClassifier getDocumentTextPatchClassifier() {
        return documentTextPatchClassifier;
    }

    public FeatureModel getDocumentFeatureModel() {
        return documentFeatureModel;
    }

    public SequencerModel getDocumentSequencerModel() {
        return documentSequencerModel;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Forwards every argument unchanged; all checks happen in the constructor.
     */
    @NotNull
    public static DocumentMetadata of(String id, String properties, @NotNull List<FeatureModel> featureModels, @NotNull List<SequencerModel> sequencerModels,
                                      @NotNull List<Text> texts, @NotNull List<Label> labels, Template alignmentTemplate, @NotNull List<AuthenticityModel> authenticityModels,
                                      TextPatchesDetector documentTextPatchesDetector, TextPatchClassifier documentTextPatchClassifier,
                                      FeatureModel documentFeatureModel, SequencerModel documentSequencerModel) {
        return new DocumentMetadata(id, properties, featureModels, sequencerModels, texts, labels, alignmentTemplate, authenticityModels,
                documentTextPatchesDetector, documentTextPatchClassifier, documentFeatureModel, documentSequencerModel);
    }
}
