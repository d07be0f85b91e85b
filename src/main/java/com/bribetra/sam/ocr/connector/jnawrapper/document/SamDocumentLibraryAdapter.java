/*
 * Wraps a SamDocumentLibrary so callers get void methods with status checking in place of raw
 * native int results. Each public method forwards its arguments, unchanged and in the same order,
 * to the native method of the same name. It then hands the returned code to
 * ErrorCodeChecker.check, so how a non-success status is reported depends on that checker. Results
 * reach the caller only through the reference cells, arrays and structures the caller passes in.
 * The only state is the wrapped library, held in a final field and shared by all calls.
 */
package com.bribetra.sam.ocr.connector.jnawrapper.document;

import com.bribetra.sam.ocr.connector.jnawrapper.ErrorCodeChecker;
import com.bribetra.sam.ocr.connector.jnawrapper.struct.SamColorImage;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Declared final; adds no behaviour beyond forwarding each call and checking its status, and the
 * field it holds is never replaced.
 */
public final class SamDocumentLibraryAdapter {

    /**
     * The JNA-bound native interface that every method forwards to; assigned once in the
     * constructor.
     */
    private final SamDocumentLibrary samDocumentLibrary;

    /**
     * Stores the given library as is, with no null check, so a null argument surfaces only on the
     * first forwarded call.
     */
    public SamDocumentLibraryAdapter(final SamDocumentLibrary samDocumentLibrary) {
        this.samDocumentLibrary = samDocumentLibrary;
    }

    /**
     * The status check runs after the native call returns, so JNA has already copied anything
     * written into alignmentTemplateSize back before the code is examined.
     */
    public void samCreateDocumentAlignmentTemplate(final Pointer model, final String documentIdentifier, final int options, final int maxTemplateSize, final Pointer alignmentTemplate, final IntByReference alignmentTemplateSize) {
        final int result = samDocumentLibrary.samCreateDocumentAlignmentTemplate(model, documentIdentifier, options, maxTemplateSize, alignmentTemplate, alignmentTemplateSize);
        ErrorCodeChecker.check(result);
    }

    /**
     * Same flow as the alignment-template call: the caller supplies the buffer, and the written
     * size comes back through matchingTemplateSize.
     */
    public void samCreateDocumentMatchingTemplate(final Pointer model, final String documentIdentifier, final int options, final int maxTemplateSize, final Pointer matchingTemplate, final IntByReference matchingTemplateSize) {
        final int result = samDocumentLibrary.samCreateDocumentMatchingTemplate(model, documentIdentifier, options, maxTemplateSize, matchingTemplate, matchingTemplateSize);
        ErrorCodeChecker.check(result);
    }

    /**
     * Detection results come back through cornerCoordinates, confidence and
     * documentWidthHeightRatio; the method itself returns nothing.
     */
    public void samDetectDocumentC(final SamColorImage rawImage, final int options, final int maxCandidates, final int[] cornerCoordinates, final IntByReference confidence, final DoubleByReference documentWidthHeightRatio) {
        final int result = samDocumentLibrary.samDetectDocumentC(rawImage, options, maxCandidates, cornerCoordinates, confidence, documentWidthHeightRatio);
        ErrorCodeChecker.check(result);
    }

    /**
     * paramWidth and paramHeight are forwarded as given; the adapter does no scaling or validation
     * of its own.
     */
    public void samDetectDocumentCWithImageParameters(final SamColorImage rawImage, final int options, final int maxCandidates, final int paramWidth, final int paramHeight, final int[] cornerCoordinates, final int[] confidences, final DoubleByReference documentAspectRatio, final IntByReference brightness, final IntByReference sharpness, final IntByReference hotspotsScore) {
        final int result = samDocumentLibrary.samDetectDocumentCWithImageParameters(rawImage, options, maxCandidates, paramWidth, paramHeight, cornerCoordinates, confidences, documentAspectRatio, brightness, sharpness, hotspotsScore);
        ErrorCodeChecker.check(result);
    }

    /**
     * Passes the model handle back to native code; the Java-side Pointer object stays unchanged
     * after the call.
     */
    public void samFinalizeDocumentModel(final Pointer model) {
        final int result = samDocumentLibrary.samFinalizeDocumentModel(model);
        ErrorCodeChecker.check(result);
    }

    /**
     * Takes the context handle that samPrepareMatchingC wrote into its PointerByReference.
     */
    public void samFinalizeMatching(final Pointer matchingContext) {
        final int result = samDocumentLibrary.samFinalizeMatching(matchingContext);
        ErrorCodeChecker.check(result);
    }

    /**
     * galleryTemplatesCount and candidatesCount are forwarded as given rather than derived from
     * array lengths, so the caller keeps them consistent with galleryTemplates, bestRecordID and
     * score.
     */
    public void samFind(final Pointer probeMatchingContext, final ByteByReference[] galleryTemplates, final int galleryTemplatesCount, final int maxRotation, final int options, final int[] bestRecordID, final int[] score, final int candidatesCount) {
        final int result = samDocumentLibrary.samFind(probeMatchingContext, galleryTemplates, galleryTemplatesCount, maxRotation, options, bestRecordID, score, candidatesCount);
        ErrorCodeChecker.check(result);
    }

    /**
     * Reads the ratio from a template buffer alone, with no model handle, and writes it into
     * aspectRatio.
     */
    public void samGetAlignmentTemplateAspectRatio(final Pointer alignmentTemplate, final DoubleByReference aspectRatio) {
        final int result = samDocumentLibrary.samGetAlignmentTemplateAspectRatio(alignmentTemplate, aspectRatio);
        ErrorCodeChecker.check(result);
    }

    /**
     * alignmentImage is the caller-supplied output structure that native code writes into.
     */
    public void samGetDocumentAlignmentImage(final Pointer model, final SamColorImage alignmentImage) {
        final int result = samDocumentLibrary.samGetDocumentAlignmentImage(model, alignmentImage);
        ErrorCodeChecker.check(result);
    }

    /**
     * authenticityModel is forwarded as a single ByteByReference; the score comes back in
     * authenticityScore.
     */
    public void samGetDocumentAuthenticity(final Pointer model, final ByteByReference authenticityModel, final int options, final IntByReference authenticityScore) {
        final int result = samDocumentLibrary.samGetDocumentAuthenticity(model, authenticityModel, options, authenticityScore);
        ErrorCodeChecker.check(result);
    }

    /**
     * Takes no model buffer, only the handle and options, and otherwise follows
     * samGetDocumentAuthenticity.
     */
    public void samGetDocumentAuthenticityOld(final Pointer model, final int options, final IntByReference authenticityScore) {
        final int result = samDocumentLibrary.samGetDocumentAuthenticityOld(model, options, authenticityScore);
        ErrorCodeChecker.check(result);
    }

    /**
     * The single score is written into colorProfileSimilarityScore before the status is checked.
     */
    public void samGetDocumentColorProfileSimilarity(final Pointer model, final IntByReference colorProfileSimilarityScore) {
        final int result = samDocumentLibrary.samGetDocumentColorProfileSimilarity(model, colorProfileSimilarityScore);
        ErrorCodeChecker.check(result);
    }

    /**
     * Needs no model handle; converts detected corner points into both alignment-image and
     * original-image coordinates using the two widths and the aspect ratio.
     */
    public void samGetDocumentImageCornerPoints(final int originalImageWidth, final int detectionImageWidth, final int[] detectCornerPoints, final double detectAspectRatio, final int[] alignmentImageDocumentCornerPoints, final int[] originalImageDocumentCornerPoints) {
        final int result = samDocumentLibrary.samGetDocumentImageCornerPoints(originalImageWidth, detectionImageWidth, detectCornerPoints, detectAspectRatio, alignmentImageDocumentCornerPoints, originalImageDocumentCornerPoints);
        ErrorCodeChecker.check(result);
    }

    /**
     * Three out-cells are filled: the overall score and two per-method values for the label at
     * labelIndex.
     */
    public void samGetDocumentLabelAuthenticity(final Pointer model, final int labelIndex, final IntByReference authenticityScore, final IntByReference authenticityMethod1, final IntByReference authenticityMethod2) {
        final int result = samDocumentLibrary.samGetDocumentLabelAuthenticity(model, labelIndex, authenticityScore, authenticityMethod1, authenticityMethod2);
        ErrorCodeChecker.check(result);
    }

    /**
     * Besides the score, the position found for the label comes back through xPos and yPos.
     */
    public void samGetDocumentLabelSimilarity(final Pointer model, final int labelIndex, final IntByReference similarityScore, final IntByReference xPos, final IntByReference yPos) {
        final int result = samDocumentLibrary.samGetDocumentLabelSimilarity(model, labelIndex, similarityScore, xPos, yPos);
        ErrorCodeChecker.check(result);
    }

    /**
     * Output goes into matchingImage, in the same way the alignment image is returned.
     */
    public void samGetDocumentMatchingImage(final Pointer model, final SamColorImage matchingImage) {
        final int result = samDocumentLibrary.samGetDocumentMatchingImage(model, matchingImage);
        ErrorCodeChecker.check(result);
    }

    /**
     * Each output array must already have textBoxesCount slots, because JNA copies native writes
     * back only into the arrays passed here.
     */
    public void samGetDocumentText(final Pointer model, final int textBoxesCount, final int[] textBoxIndices, final int maxRotation, final int options, final int maxCharactersCount, final Pointer[] texts, final Pointer[] rowConfidences, final Pointer[] rowResizeFactors, final Pointer[] coordinatesX, final Pointer[] coordinatesY, final int[] charactersCount, final int[] confidences) {
        final int result = samDocumentLibrary.samGetDocumentText(model, textBoxesCount, textBoxIndices, maxRotation, options, maxCharactersCount, texts, rowConfidences, rowResizeFactors, coordinatesX, coordinatesY, charactersCount, confidences);
        ErrorCodeChecker.check(result);
    }

    /**
     * Follows samGetDocumentText, with labelIDs and labelsCount in place of text-box indices.
     */
    public void samGetDocumentLabelText(final Pointer model, final int labelsCount, final int[] labelIDs, final int maxRotation, final int options, final int maxCharactersCount, final Pointer[] texts, final Pointer[] rowConfidences, final Pointer[] rowResizeFactors, final Pointer[] coordinatesX, final Pointer[] coordinatesY, final int[] charactersCount, final int[] confidences) {
        final int result = samDocumentLibrary.samGetDocumentLabelText(model, labelsCount, labelIDs, maxRotation, options, maxCharactersCount, texts, rowConfidences, rowResizeFactors, coordinatesX, coordinatesY, charactersCount, confidences);
        ErrorCodeChecker.check(result);
    }

    /**
     * Same three-cell output as samGetDocumentLabelAuthenticity, keyed by textBoxIndex.
     */
    public void samGetDocumentTextBoxAuthenticity(final Pointer model, final int textBoxIndex, final IntByReference authenticityScore, final IntByReference authenticityMethod1, final IntByReference authenticityMethod2) {
        final int result = samDocumentLibrary.samGetDocumentTextBoxAuthenticity(model, textBoxIndex, authenticityScore, authenticityMethod1, authenticityMethod2);
        ErrorCodeChecker.check(result);
    }

    /**
     * rescaleFactor and options go through unchanged; the crop is written into image.
     */
    public void samGetDocumentTextBoxImage(final Pointer model, final int textBoxIndex, final double rescaleFactor, final int options, final SamColorImage image) {
        final int result = samDocumentLibrary.samGetDocumentTextBoxImage(model, textBoxIndex, rescaleFactor, options, image);
        ErrorCodeChecker.check(result);
    }

    /**
     * Label counterpart of samGetDocumentTextBoxImage, with the same argument order and output
     * structure.
     */
    public void samGetDocumentLabelImage(final Pointer model, final int labelIndex, final double rescaleFactor, final int options, final SamColorImage image) {
        final int result = samDocumentLibrary.samGetDocumentLabelImage(model, labelIndex, rescaleFactor, options, image);
        ErrorCodeChecker.check(result);
    }

    /**
     * Works on a raw image with no model handle; hotspotsMask is a char[] that JNA passes as a
     * native wide-character array.
     */
    public void samGetDocumentImageParameters(final SamColorImage rawImage, final IntByReference brightness, final IntByReference sharpness, final IntByReference hotspotsScore, final char[] hotspotsMask) {
        final int result = samDocumentLibrary.samGetDocumentImageParameters(rawImage, brightness, sharpness, hotspotsScore, hotspotsMask);
        ErrorCodeChecker.check(result);
    }

    /**
     * The three version parts arrive in separate IntByReference cells that the caller reads after
     * the call.
     */
    public void samGetVersion(final IntByReference majorVersion, final IntByReference minorVersion, final IntByReference patchVersion) {
        final int result = samDocumentLibrary.samGetVersion(majorVersion, minorVersion, patchVersion);
        ErrorCodeChecker.check(result);
    }

    /**
     * templatesCount covers both template arrays, so alignmentTemplates and matchingTemplates are
     * expected to be parallel; the best match, score, rotation and corners come back through
     * out-parameters.
     */
    public void samMatchDocument(final SamColorImage documentAlignmentImage, final Pointer probe, final ByteByReference[] alignmentTemplates, final ByteByReference[] matchingTemplates, final int templatesCount, final int maxRotation, final int options, final IntByReference alignmentConfidence, final IntByReference bestTemplateID, final IntByReference similarityScore, final IntByReference rotation, final int[] cornerCoordinates) {
        final int result = samDocumentLibrary.samMatchDocument(documentAlignmentImage, probe, alignmentTemplates, matchingTemplates, templatesCount, maxRotation, options, alignmentConfidence, bestTemplateID, similarityScore, rotation, cornerCoordinates);
        ErrorCodeChecker.check(result);
    }

    /**
     * matchingScores is a caller-allocated int[] that receives the scores, sized for
     * templatesCount.
     */
    public void samGetDocumentMatchingScores(final Pointer probe, final ByteByReference[] matchingTemplates, final int templatesCount, final int options, final int[] matchingScores) {
        final int result = samDocumentLibrary.samGetDocumentMatchingScores(probe, matchingTemplates, templatesCount, options, matchingScores);
        ErrorCodeChecker.check(result);
    }

    /**
     * Wraps the call that creates a model handle; once the status has been checked, the caller
     * takes the handle from model.getValue().
     */
    public void samPrepareDocumentModel(final PointerByReference model, final int documentWidth, final int options) {
        final int result = samDocumentLibrary.samPrepareDocumentModel(model, documentWidth, options);
        ErrorCodeChecker.check(result);
    }

    /**
     * Fills matchingContext with the handle that samFind and samFinalizeMatching later accept.
     */
    public void samPrepareMatchingC(final Pointer model, final int options, final PointerByReference matchingContext) {
        final int result = samDocumentLibrary.samPrepareMatchingC(model, options, matchingContext);
        ErrorCodeChecker.check(result);
    }

    /**
     * Runs on a raw image and explicit weight buffers instead of a model handle; the recognised
     * characters and per-row data come back through text and the arrays.
     */
    public void samRecognizeModelTextC(final SamColorImage rawImage, final int maxRotation, final ByteByReference featuresWeights, final ByteByReference sequencerWeights, final int maxRowsCount, final int maxCharactersCount, final ByteByReference text, final int[] rowConfidences, final int[] coordinatesX, final int[] coordinatesY, final IntByReference charactersCount, final IntByReference confidence) {
        final int result = samDocumentLibrary.samRecognizeModelTextC(rawImage, maxRotation, featuresWeights, sequencerWeights, maxRowsCount, maxCharactersCount, text, rowConfidences, coordinatesX, coordinatesY, charactersCount, confidence);
        ErrorCodeChecker.check(result);
    }

    /**
     * A pure coordinate transform: for example, with rescaleFactor 0.5, native code receives the
     * factor 0.5 together with cornerPoints and writes its result into rescaledCornerPoints.
     */
    public void samRescaleCornerPoints(final int[] cornerPoints, final int[] rescaledCornerPoints, final double rescaleFactor) {
        final int result = samDocumentLibrary.samRescaleCornerPoints(cornerPoints, rescaledCornerPoints, rescaleFactor);
        ErrorCodeChecker.check(result);
    }

    /**
     * Attaches an existing template buffer to the model; the adapter does not copy or retain
     * either Pointer.
     */
    public void samSetDocumentMatchingTemplate(final Pointer model, final Pointer matchingTemplate) {
        final int result = samDocumentLibrary.samSetDocumentMatchingTemplate(model, matchingTemplate);
        ErrorCodeChecker.check(result);
    }

    /**
     * Hands the reference image structure to native code alongside the model handle.
     */
    public void samSetDocumentReferenceImage(final Pointer model, final SamColorImage documentImage) {
        final int result = samDocumentLibrary.samSetDocumentReferenceImage(model, documentImage);
        ErrorCodeChecker.check(result);
    }

    /**
     * Both strings go through JNA's default string conversion; the adapter does not parse
     * propertiesString.
     */
    public void samSetDocumentProperties(final Pointer model, final String documentIdentifier, final String propertiesString) {
        final int result = samDocumentLibrary.samSetDocumentProperties(model, documentIdentifier, propertiesString);
        ErrorCodeChecker.check(result);
    }

    /**
     * All per-box arrays are indexed up to textBoxesCount, which is forwarded unchanged and not
     * derived from any array length.
     */
    public void samSetDocumentTextBoxes(final Pointer model, final int[] textBoxes, final int textBoxesCount, final double[] textScales, final int[] textMaxRows, final int[] textFeatureModelIndices, final int[] textSequencerModelIndices, final String[] textProperties) {
        final int result = samDocumentLibrary.samSetDocumentTextBoxes(model, textBoxes, textBoxesCount, textScales, textMaxRows, textFeatureModelIndices, textSequencerModelIndices, textProperties);
        ErrorCodeChecker.check(result);
    }

    /**
     * The feature and sequencer model arrays each carry their own count, forwarded separately.
     */
    public void samSetDocumentTextModels(final Pointer model, final ByteByReference[] featureModels, final int featureModelsCount, final ByteByReference[] sequencerModels, final int sequencerModelsCount) {
        final int result = samDocumentLibrary.samSetDocumentTextModels(model, featureModels, featureModelsCount, sequencerModels, sequencerModelsCount);
        ErrorCodeChecker.check(result);
    }

    /**
     * Alignment counterpart of samSetDocumentMatchingTemplate.
     */
    public void samSetDocumentAlignmentTemplate(final Pointer model, final Pointer alignmentTemplate) {
        final int result = samDocumentLibrary.samSetDocumentAlignmentTemplate(model, alignmentTemplate);
        ErrorCodeChecker.check(result);
    }

    /**
     * cornerPoints and aspectRatio go along with the image, so the model receives the document's
     * location within it.
     */
    public void samSetDocumentImage(final Pointer model, final SamColorImage documentImage, final int[] cornerPoints, final double aspectRatio) {
        final int result = samDocumentLibrary.samSetDocumentImage(model, documentImage, cornerPoints, aspectRatio);
        ErrorCodeChecker.check(result);
    }

    /**
     * labelValues and labelProperties go through as native string arrays; the numeric arrays are
     * indexed per label up to labelsCount.
     */
    public void samSetDocumentLabels(final Pointer model, final int[] labelBoxes, final int labelsCount, final String[] labelValues, final double[] labelScales, final int[] labelTextFeatureModelIndices, final int[] labelTextSequencerModelIndices, final String[] labelProperties) {
        final int result = samDocumentLibrary.samSetDocumentLabels(model, labelBoxes, labelsCount, labelValues, labelScales, labelTextFeatureModelIndices, labelTextSequencerModelIndices, labelProperties);
        ErrorCodeChecker.check(result);
    }

    /**
     * Writes the warped result into outImage and outCornerPoints; borderColor is forwarded as a
     * raw int.
     */
    public void samWarpPerspectiveC(final SamColorImage image, final int[] cornerPoints, final SamColorImage outImage, final int[] outCornerPoints, final int borderColor) {
        final int result = samDocumentLibrary.samWarpPerspectiveC(image, cornerPoints, outImage, outCornerPoints, borderColor);
        ErrorCodeChecker.check(result);
    }

    /**
     * Same output pair as samWarpPerspectiveC, but without a border colour argument.
     */
    public void samWarpAffineC(final SamColorImage image, final int[] cornerPoints, final SamColorImage outImage, final int[] outCornerPoints) {
        final int result = samDocumentLibrary.samWarpAffineC(image, cornerPoints, outImage, outCornerPoints);
        ErrorCodeChecker.check(result);
    }

    /**
     * textAuthenticityModelIDs and labelAuthenticityModelIDs are forwarded unchanged, alongside
     * the model array and its count.
     */
    public void samSetDocumentAuthenticityModels(final Pointer model, final ByteByReference[] authenticityModels, final int authenticityModelsCount, final int[] textAuthenticityModelIDs, final int[] labelAuthenticityModelIDs) {
        final int result = samDocumentLibrary.samSetDocumentAuthenticityModels(model, authenticityModels, authenticityModelsCount, textAuthenticityModelIDs, labelAuthenticityModelIDs);
        ErrorCodeChecker.check(result);
    }

    /**
     * Returns one score for the label through score, with no per-method breakdown.
     */
    public void samGetDocumentLabelAuthenticityWithModel(final Pointer model, final int labelIndex, final int options, final IntByReference score) {
        final int result = samDocumentLibrary.samGetDocumentLabelAuthenticityWithModel(model, labelIndex, options, score);
        ErrorCodeChecker.check(result);
    }

    /**
     * The detector model is passed as a single ByteByReference; results stay inside the native
     * model.
     */
    public void samDetectTextPatches(final Pointer model, final int options, final ByteByReference textPatchesDetectorModel) {
        final int result = samDocumentLibrary.samDetectTextPatches(model, options, textPatchesDetectorModel);
        ErrorCodeChecker.check(result);
    }

    /**
     * Takes only the model handle and produces no out-values, so the checked status is the only
     * result the caller sees.
     */
    public void samUnrotateDocumentImageWithTextPatches(final Pointer model) {
        final int result = samDocumentLibrary.samUnrotateDocumentImageWithTextPatches(model);
        ErrorCodeChecker.check(result);
    }

    /**
     * Passes three model buffers together with the document model; nothing comes back except the
     * checked status.
     */
    public void samAssignTextPatchClasses(final Pointer model, final int options, final ByteByReference textClassifierModel, final ByteByReference featureModel, final ByteByReference sequencerModel) {
        final int result = samDocumentLibrary.samAssignTextPatchClasses(model, options, textClassifierModel, featureModel, sequencerModel);
        ErrorCodeChecker.check(result);
    }

    /**
     * Writes corner points, confidence and aspect ratio from the model's text patches into the
     * caller's cells.
     */
    public void samGetCornerPointsWithTextPatches(final Pointer model, final int options, final int[] cornerPoints, final IntByReference confidence, final DoubleByReference documentAspectRatio) {
        final int result = samDocumentLibrary.samGetCornerPointsWithTextPatches(model, options, cornerPoints, confidence, documentAspectRatio);
        ErrorCodeChecker.check(result);
    }

    /**
     * Needs no model handle: image size and corner points go in, and the area comes back through
     * visibleArea.
     */
    public void samGetVisibleDocumentArea(final int imageWidth, final int imageHeight, final int[] cornerPoints, final DoubleByReference visibleArea) {
        final int result = samDocumentLibrary.samGetVisibleDocumentArea(imageWidth, imageHeight, cornerPoints, visibleArea);
        ErrorCodeChecker.check(result);
    }

    /**
     * The border sizes are forwarded unchanged, and the normalised image is written into outImage.
     */
    public void samGetDocumentNormalizedImage(final Pointer model, final int borderX, final int borderY, final SamColorImage outImage) {
        final int result = samDocumentLibrary.samGetDocumentNormalizedImage(model, borderX, borderY, outImage);
        ErrorCodeChecker.check(result);
    }

}
