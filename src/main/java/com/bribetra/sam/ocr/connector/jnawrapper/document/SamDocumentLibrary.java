/*
 * Declares the native document-processing functions as a JNA interface, so each method binds to
 * the native function of the same name once JNA loads the library as this type. Every method
 * returns an int status and passes results back through buffers the caller owns: IntByReference,
 * DoubleByReference and PointerByReference cells, and primitive arrays that JNA copies to native
 * memory before the call and back afterwards. Opaque Pointer handles link the calls:
 * samPrepareDocumentModel fills a PointerByReference with the handle that most other methods take
 * as their first argument, and samPrepareMatchingC does the same for the matching context that
 * samFind and samFinalizeMatching accept.
 */
package com.bribetra.sam.ocr.connector.jnawrapper.document;

import com.bribetra.sam.ocr.connector.jnawrapper.SamLibrary;
import com.bribetra.sam.ocr.connector.jnawrapper.struct.SamColorImage;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Has no default methods, so every call goes straight to native code; SamDocumentLibraryAdapter is
 * where this document checks the returned status codes.
 */
public interface SamDocumentLibrary extends SamLibrary {

    /**
     * alignmentTemplate is a Pointer to memory the caller allocates, sized by maxTemplateSize; the
     * size actually written comes back in alignmentTemplateSize.
     */
    int samCreateDocumentAlignmentTemplate(final Pointer model, final String documentIdentifier, final int options, final int maxTemplateSize, final Pointer alignmentTemplate, final IntByReference alignmentTemplateSize);
    /**
     * Uses the same buffer-and-size contract as samCreateDocumentAlignmentTemplate, but produces
     * the matching template.
     */
    int samCreateDocumentMatchingTemplate(final Pointer model, final String documentIdentifier, final int options, final int maxTemplateSize, final Pointer matchingTemplate, final IntByReference matchingTemplateSize);
    /**
     * cornerCoordinates must be allocated by the caller before the call, because JNA copies native
     * writes back into that exact array and cannot grow it.
     */
    int samDetectDocumentC(final SamColorImage rawImage, final int options, final int maxCandidates, final int[] cornerCoordinates, final IntByReference confidence, final DoubleByReference documentWidthHeightRatio);
    /**
     * confidences, like cornerCoordinates, is a caller-sized int[] that JNA fills on return;
     * brightness, sharpness and hotspotsScore are single-value out-cells.
     */
    int samDetectDocumentCWithImageParameters(final SamColorImage rawImage, final int options, final int maxCandidates, final int paramWidth, final int paramHeight, final int[] cornerCoordinates, final int[] confidences, final DoubleByReference documentAspectRatio, final IntByReference brightness, final IntByReference sharpness, final IntByReference hotspotsScore);
    /**
     * Takes the model handle produced through samPrepareDocumentModel's PointerByReference.
     */
    int samFinalizeDocumentModel(final Pointer model);
    int samFinalizeMatching(Pointer matchingContext);
    /**
     * bestRecordID and score are parallel out-arrays filled on return, so each needs room for
     * candidatesCount entries; galleryTemplatesCount is passed on its own and is not taken from
     * the array length.
     */
    int samFind(final Pointer probeMatchingContext, final ByteByReference[] galleryTemplates, final int galleryTemplatesCount, final int maxRotation, final int options, final int[] bestRecordID, final int[] score, final int candidatesCount);
    int samGetAlignmentTemplateAspectRatio(final Pointer alignmentTemplate, final DoubleByReference aspectRatio);
    int samGetDocumentAlignmentImage(final Pointer model, final SamColorImage alignmentImage);
    int samGetDocumentAuthenticity(final Pointer model, final ByteByReference authenticityModel, final int options, final IntByReference authenticityScore);
    int samGetDocumentAuthenticityOld(final Pointer model, final int options, final IntByReference authenticityScore);
    int samGetDocumentColorProfileSimilarity(final Pointer model, final IntByReference colorProfileSimilarityScore);
    /**
     * Takes no model handle; the result depends only on the widths, the detected corner points and
     * the aspect ratio, and it is written into the two caller-allocated output arrays.
     */
    int samGetDocumentImageCornerPoints(final int originalImageWidth, final int detectionImageWidth, final int[] detectCornerPoints, final double detectAspectRatio, final int[] alignmentImageDocumentCornerPoints, final int[] originalImageDocumentCornerPoints);
    int samGetDocumentLabelAuthenticity(final Pointer model, final int labelIndex, final IntByReference authenticityScore, final IntByReference authenticityMethod1, final IntByReference authenticityMethod2);
    int samGetDocumentLabelSimilarity(final Pointer model, final int labelIndex, final IntByReference similarityScore, final IntByReference xPos, final IntByReference yPos);
    int samGetDocumentMatchingImage(final Pointer model, final SamColorImage matchingImage);
    /**
     * texts, rowConfidences, rowResizeFactors and the coordinate arrays hold one Pointer per
     * requested text box, while charactersCount and confidences hold one int per box, so all of
     * them are sized by textBoxesCount.
     */
    int samGetDocumentText(final Pointer model, final int textBoxesCount, final int[] textBoxIndices, final int maxRotation, final int options, final int maxCharactersCount, final Pointer[] texts, final Pointer[] rowConfidences, final Pointer[] rowResizeFactors, final Pointer[] coordinatesX, final Pointer[] coordinatesY, final int[] charactersCount, final int[] confidences);
    /**
     * Mirrors samGetDocumentText, but selects labels by labelIDs, with arrays sized by
     * labelsCount.
     */
    int samGetDocumentLabelText(final Pointer model, final int labelsCount, final int[] labelIDs, final int maxRotation, final int options, final int maxCharactersCount, final Pointer[] texts, final Pointer[] rowConfidences, final Pointer[] rowResizeFactors, final Pointer[] coordinatesX, final Pointer[] coordinatesY, final int[] charactersCount, final int[] confidences);
    int samGetDocumentTextBoxAuthenticity(final Pointer model, final int textBoxIndex, final IntByReference authenticityScore, final IntByReference authenticityMethod1, final IntByReference authenticityMethod2);
    /**
     * image is the output structure that receives the crop; rescaleFactor is passed to native code
     * as a C double.
     */
    int samGetDocumentTextBoxImage(final Pointer model, final int textBoxIndex, final double rescaleFactor, final int options, final SamColorImage image);
    int samGetDocumentLabelImage(final Pointer model, final int labelIndex, final double rescaleFactor, final int options, final SamColorImage image);
    /**
     * hotspotsMask is a Java char[], which JNA passes as a native wchar_t array by default, not as
     * a byte buffer.
     */
    int samGetDocumentImageParameters(SamColorImage rawImage, IntByReference brightness, IntByReference sharpness, IntByReference hotspotsScore, char[] hotspotsMask);
    int samGetVersion(IntByReference  majorVersion, IntByReference minorVersion, IntByReference patchVersion);
    int samMatchDocument(SamColorImage documentAlignmentImage, Pointer probe, ByteByReference[] alignmentTemplates, ByteByReference[] matchingTemplates, int templatesCount, int maxRotation, int options, IntByReference alignmentConfidence, IntByReference bestTemplateID, IntByReference similarityScore, IntByReference rotation, int[] cornerCoordinates);
    int samGetDocumentMatchingScores(Pointer probe, ByteByReference[] matchingTemplates, int templatesCount, int options, int[] matchingScores);
    /**
     * The model handle is written into the PointerByReference; the caller reads it with getValue()
     * and passes that Pointer to the other model calls.
     */
    int samPrepareDocumentModel(PointerByReference model, int documentWidth, int options);
    /**
     * Fills matchingContext with a new handle derived from an existing model Pointer.
     */
    int samPrepareMatchingC(Pointer model, int options, PointerByReference matchingContext);
    /**
     * text is a ByteByReference, so native code receives the address of that reference's byte
     * cell.
     */
    int samRecognizeModelTextC(SamColorImage rawImage, int maxRotation,ByteByReference featuresWeights, ByteByReference sequencerWeights, int maxRowsCount, int maxCharactersCount,ByteByReference text, int[] rowConfidences, int[] coordinatesX, int[] coordinatesY, IntByReference charactersCount, IntByReference confidence);
    int samRescaleCornerPoints(int[] cornerPoints, int[] rescaledCornerPoints, double rescaleFactor);
    int samSetDocumentMatchingTemplate(Pointer model, Pointer matchingTemplate);
    int samSetDocumentReferenceImage(Pointer model, SamColorImage documentImage);
    /**
     * JNA converts both Strings into NUL-terminated native strings in its default encoding for the
     * duration of the call.
     */
    int samSetDocumentProperties(Pointer model, String documentIdentifier, String propertiesString);
    /**
     * JNA passes textProperties as a native array of string pointers; the other arrays are indexed
     * per text box up to textBoxesCount.
     */
    int samSetDocumentTextBoxes(Pointer model, int[] textBoxes, int textBoxesCount, double[] textScales, int[] textMaxRows, int[] textFeatureModelIndices, int[] textSequencerModelIndices, String[] textProperties);
    int samSetDocumentTextModels(Pointer model, ByteByReference[] featureModels, int featureModelsCount, ByteByReference[] sequencerModels, int sequencerModelsCount);
    int samSetDocumentAlignmentTemplate(Pointer model, Pointer alignmentTemplate);
    int samSetDocumentImage(Pointer model, SamColorImage documentImage, int[] cornerPoints, double aspectRatio);
    int samSetDocumentLabels(Pointer model, int[] labelBoxes, int labelsCount, String[] labelValues, double[] labelScales, int[] labelTextFeatureModelIndices, int[] labelTextSequencerModelIndices, String[] labelProperties);
    /**
     * Reads image and cornerPoints and writes into outImage and outCornerPoints; borderColor is
     * passed as a plain int.
     */
    int samWarpPerspectiveC(SamColorImage image, int[] cornerPoints, SamColorImage outImage, int[] outCornerPoints, int borderColor);
    int samWarpAffineC(SamColorImage image, int[] cornerPoints, SamColorImage outImage, int[] outCornerPoints);
    int samSetDocumentAuthenticityModels(Pointer model, ByteByReference[] authenticityModels, int authenticityModelsCount, int[] textAuthenticityModelIDs, int[] labelAuthenticityModelIDs);
    int samGetDocumentLabelAuthenticityWithModel(Pointer model, int labelIndex, int options, IntByReference score);
    int samDetectTextPatches(Pointer model, int options, ByteByReference textPatchesDetectorModel);
    int samUnrotateDocumentImageWithTextPatches(Pointer model);
    int samAssignTextPatchClasses(Pointer model, int options, ByteByReference textClassifierModel, ByteByReference featureModel, ByteByReference sequencerModel);
    int samGetCornerPointsWithTextPatches(Pointer model, int options, int[] cornerPoints, IntByReference confidence, DoubleByReference aspectRatio);
    /**
     * Also takes no model handle; only the image size and corner points go in, and the area comes
     * back through visibleArea.
     */
    int samGetVisibleDocumentArea(int imageWidth, int imageHeight, int[] cornerPoints, DoubleByReference visibleArea);
    int samGetDocumentNormalizedImage(Pointer model, int borderX, int borderY, SamColorImage image);

}
