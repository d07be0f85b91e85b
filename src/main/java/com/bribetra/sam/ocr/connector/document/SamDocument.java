/*
 * Wraps a native document-processing library, loaded through JNA, as one shared object that builds
 * templates, detects and matches documents, reads text and scores authenticity. Most operations
 * follow the same pattern. They convert Java images and lists into native structs, flat int arrays
 * or off-heap buffers, call the adapter, and turn the integer results into doubles, mostly by
 * dividing by 1000. Adapter failures arrive as SamJnaWrapperException and are rethrown as
 * SamException. Native document models and matching contexts are handles that must be freed.
 * Template creation and the matching methods free their own handles, while createDocumentModel and
 * detectTextPatchesForWildImage pass theirs to a DocumentModel that the caller releases with
 * finalizeDocumentModel. Text, label and box-image calls read the boxes that setDocumentMetadata
 * put on the same model.
 */
package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.LoggerSeverity;
import com.bribetra.sam.ocr.connector.SamCommon;
import com.bribetra.sam.ocr.connector.SamException;
import com.bribetra.sam.ocr.connector.dto.Image;
import com.bribetra.sam.ocr.connector.dto.ImageParameters;
import com.bribetra.sam.ocr.connector.dto.RawImage;
import com.bribetra.sam.ocr.connector.dto.Rectangle;
import com.bribetra.sam.ocr.connector.dto.Version;
import com.bribetra.sam.ocr.connector.image.ImageConverter;
import com.bribetra.sam.ocr.connector.image.ImageCropper;
import com.bribetra.sam.ocr.connector.image.ImageRotation;
import com.bribetra.sam.ocr.connector.image.ImageSize;
import com.bribetra.sam.ocr.connector.image.RawImageConverter;
import com.bribetra.sam.ocr.connector.image.SamColorImageConverter;
import com.bribetra.sam.ocr.connector.image.SamImageConverter;
import com.bribetra.sam.ocr.connector.image.SamImageCropper;
import com.bribetra.sam.ocr.connector.jnawrapper.SamCommonLibraryAdapter;
import com.bribetra.sam.ocr.connector.jnawrapper.SamJnaWrapperException;
import com.bribetra.sam.ocr.connector.jnawrapper.document.SamDocumentLibrary;
import com.bribetra.sam.ocr.connector.jnawrapper.document.SamDocumentLibraryAdapter;
import com.bribetra.sam.ocr.connector.jnawrapper.struct.SamColorImage;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Final, with a private constructor, so the only instances are the ones getInstance builds through
 * createInstance. All later calls share the native handles held in its fields.
 */
public final class SamDocument {
    /**
     * Width handed to samPrepareDocumentModel for the models behind template creation and
     * createDocumentModel. The unstructured wild-image path uses the wider value below instead.
     */
    public static final int DEFAULT_DOCUMENT_WIDTH = 1200;
    /**
     * Target width passed to createUnstructuredDocumentModel by detectTextPatchesForWildImage, so
     * wild images are prepared at 1500 rather than 1200.
     */
    public static final int DEFAULT_PATCH_DETECTION_WILD_DOCUMENT_WIDTH = 1500;
    private static final Logger LOG = LoggerFactory.getLogger(SamDocument.class);
    /**
     * Library name given to JNA's Native.load by the overloads that take no name. JNA turns it
     * into the platform file name, such as libsam.so on Linux or sam.dll on Windows.
     */
    private static final String DEFAULT_LIBRARY_NAME = "sam";
    /**
     * Size in bytes of the output buffer for one alignment template: 1024 * 1024 = 1048576. The
     * library reports the real size, and only that prefix is copied out.
     */
    private static final int MAX_ALIGN_TEMPLATE_SIZE = 1024 * 1024;
    /**
     * Output buffer size for one matching template. It works the same way as the alignment limit:
     * 1048576 bytes are allocated and only the reported length is kept.
     */
    private static final int MAX_MATCH_TEMPLATE_SIZE = 1024 * 1024;
    /**
     * Option passed to samPrepareMatchingC by find, matchDocument and getDocumentMatchingScores,
     * so all three prepare their matching context the same way.
     */
    private static final int SAM_MATCHING_OPTION_IDENTIFICATION = 1;
    /**
     * Sentinel raw score. normalizeAuthenticityScore maps it to 0 and
     * normalizeSimilarityConfidence maps it to -1, instead of scaling it.
     */
    private static final int AUTHENTICITY_SCORE_NOT_AVAILABLE_VALUE = -9999;
    /**
     * Divisor for raw per-rotation matching scores. A raw 1250 becomes 1250 / 2500 = 0.5.
     */
    private static final double SAM_GET_DOCUMENT_MATCHING_SCORE_MAX = 2500d;
    /**
     * Option flag passed to samPrepareDocumentModel only when building unstructured models. The
     * structured paths pass 0.
     */
    private static final int SAM_OPTION_DOCUMENT_UNSTRUCTURED = 0x01;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built,
     * logger-configured instance to other threads.
     */
    private static volatile SamDocument INSTANCE;
    private final SamDocumentLibraryAdapter samDocumentLibraryAdapter;
    private final SamCommon samCommon;
    private final ImageCropper imageCropper;
    private final ImageConverter imageConverter;
    /**
     * When set, detectDocument and matchDocument also fetch intermediate images and attach them as
     * DebugInfo. Otherwise DebugInfo is null.
     */
    private final boolean debug;
    /**
     * Selects the authenticity calls: true uses the old calls without an authenticity model, false
     * uses the model-based calls. It also decides whether checkDocumentAuthenticity accepts a null
     * model.
     */
    private final boolean oldAuthenticity;

    /**
     * Stores collaborators that all wrap the same loaded library instance. Only createInstance
     * calls it.
     */
    private SamDocument(
            SamDocumentLibraryAdapter samDocumentLibraryAdapter,
            SamCommon samCommon,
            ImageCropper imageCropper,
            ImageConverter imageConverter,
            boolean debug,
            boolean oldAuthenticity
    ) {
        this.samDocumentLibraryAdapter = samDocumentLibraryAdapter;
        this.samCommon = samCommon;
        this.imageCropper = imageCropper;
        this.imageConverter = imageConverter;
        this.debug = debug;
        this.oldAuthenticity = oldAuthenticity;
    }

    /**
     * Uses the default library name with debug off, logging severity NONE, no log file and
     * model-based authenticity.
     */
    @NotNull
    public static SamDocument getInstance() {
        return getInstance(DEFAULT_LIBRARY_NAME);
    }

    /**
     * Same defaults as the no-argument overload, but loads the named library. The name matters
     * only on the first successful call, because later calls return the cached instance.
     */
    @NotNull
    public static SamDocument getInstance(@NotNull String libraryName) {
        return getInstance(libraryName, false, LoggerSeverity.NONE, null, false);
    }

    /**
     * Default library with the given debug flag and severity, and no log file.
     */
    @NotNull
    public static SamDocument getInstance(boolean debug, @NotNull LoggerSeverity severity) {
        return getInstance(DEFAULT_LIBRARY_NAME, debug, severity, null, false);
    }

    /**
     * Default library with a log file name that is passed to SamCommon.setLogger when the instance
     * is first built.
     */
    @NotNull
    public static SamDocument getInstance(boolean debug, @NotNull LoggerSeverity severity, String fileName) {
        return getInstance(DEFAULT_LIBRARY_NAME, debug, severity, fileName, false);
    }

    /**
     * Named library with debug and severity. The log file stays null and model-based authenticity
     * stays on.
     */
    @NotNull
    public static SamDocument getInstance(@NotNull String libraryName, boolean debug, @NotNull LoggerSeverity severity) {
        return getInstance(libraryName, debug, severity, null, false);
    }

    /**
     * Named library with debug, severity and log file, keeping model-based authenticity.
     */
    @NotNull
    public static SamDocument getInstance(@NotNull String libraryName, boolean debug, @NotNull LoggerSeverity severity, String fileName) {
        return getInstance(libraryName, debug, severity, fileName, false);
    }

    /**
     * Every overload ends here. Once an instance exists, all arguments are ignored, so a later
     * call with another library name, debug flag or severity returns the first configuration
     * unchanged.
     */
    @NotNull
    public static SamDocument getInstance(@NotNull String libraryName, boolean debug, @NotNull LoggerSeverity severity, String fileName, boolean oldAuthenticity) {
        // Fast path without locking. The volatile read sees either null or a completed instance.
        if (INSTANCE == null) {
            synchronized (SamDocument.class) {
                // Second check under the lock, so two threads that both saw null build only one
                // instance.
                if (INSTANCE == null) {
                    SamDocument instance = createInstance(libraryName, debug, oldAuthenticity);
                    // The logger is configured before INSTANCE is assigned, so no thread can get
                    // an instance whose logger is not yet set.
                    instance.samCommon.setLogger(fileName, severity);
                    // If createInstance or setLogger throws, INSTANCE stays null and the next call
                    // tries again.
                    INSTANCE = instance;
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Loads the native library once and builds every adapter and helper over that single loaded
     * library, so the common and document functions work on the same native state.
     */
    private static SamDocument createInstance(String libraryName, boolean debug, boolean oldAuthenticity) {
        // JNA maps the SamDocumentLibrary interface methods onto the library's exported functions.
        // A load failure propagates out of getInstance.
        var samDocumentLibrary = Native.load(libraryName, SamDocumentLibrary.class);

        var samDocumentLibraryAdapter = new SamDocumentLibraryAdapter(samDocumentLibrary);
        var samCommonLibraryAdapter = new SamCommonLibraryAdapter(samDocumentLibrary);

        var samCommon = new SamCommon(samCommonLibraryAdapter);
        var imageCropper = new SamImageCropper(samCommonLibraryAdapter);
        var imageConverter = new SamImageConverter(samCommonLibraryAdapter);

        return new SamDocument(samDocumentLibraryAdapter, samCommon, imageCropper, imageConverter, debug, oldAuthenticity);
    }

    /**
     * Pure delegation to the converter, which applies the rotation and optional mirroring.
     */
    public RawImage convertToRawImage(@NotNull Image sourceImage, @NotNull ImageRotation rotation, boolean mirror) {
        return imageConverter.convertToRawImage(sourceImage, rotation, mirror);
    }

    /**
     * Produces one matching template per image, the reference image first and then the
     * alternatives in list order, plus a single alignment template built only from the reference
     * image. With two alternatives the result holds three matching templates and one alignment
     * template.
     */
    public Templates createTemplates(
            DocumentMetadata documentMetadata,
            @NotNull RawImage referenceDocumentImage,
            @NotNull List<RawImage> alternativeReferenceDocumentImages
    ) {
        if (referenceDocumentImage == null) {
            throw new IllegalArgumentException("'referenceDocumentImage' must not be null");
        }

        if (alternativeReferenceDocumentImages == null) {
            throw new IllegalArgumentException("'alternativeReferenceDocumentImages' must not be null");
        }

        // Index 0 is always the reference image's template. Callers that map match indices back to
        // images rely on this order.
        var matchingTemplates = new ArrayList<Template>();
        matchingTemplates.add(createMatchingTemplate(documentMetadata, referenceDocumentImage));
        // Each template comes from its own native model that is created and freed inside
        // createMatchingTemplate, so a failure part-way leaves no model allocated.
        alternativeReferenceDocumentImages.forEach(alternativeReferenceDocumentImage -> matchingTemplates.add(createMatchingTemplate(documentMetadata, alternativeReferenceDocumentImage)));

        // Built after the matching templates on a fresh model. It uses the same metadata, so the
        // id and properties match those of the matching templates.
        var alignmentTemplate = createAlignmentTemplate(documentMetadata, referenceDocumentImage);

        return Templates.of(matchingTemplates, alignmentTemplate);
    }

    /**
     * Prepares a temporary native model, applies the metadata if there is any, sets the reference
     * image and asks the library to serialize a matching template into a fixed buffer. The model
     * is freed in the finally block whether or not serialization succeeds.
     */
    @NotNull
    private Template createMatchingTemplate(DocumentMetadata documentMetadata, @NotNull RawImage referenceDocumentImage) {
        Pointer model = null;
        try {
            var modelReference = new PointerByReference();
            // The reference variable receives the native handle. model stays null until this
            // succeeds, and the finally block relies on that to skip finalization.
            samDocumentLibraryAdapter.samPrepareDocumentModel(modelReference, DEFAULT_DOCUMENT_WIDTH, 0);
            model = modelReference.getValue();

            String id = null;
            // With null metadata the template id is null and no properties, text boxes or models
            // are applied to the model.
            if (documentMetadata != null) {
                id = documentMetadata.getId();
                setDocumentMetadata(model, documentMetadata);
            }

            // The reference image must be set before template creation, because the template is
            // derived from it.
            samDocumentLibraryAdapter.samSetDocumentReferenceImage(model, RawImageConverter.convertToSamColorImage(referenceDocumentImage));

            // Native buffer of MAX_MATCH_TEMPLATE_SIZE bytes that the library fills. The actual
            // length comes back in matchingTemplateSize.
            var matchingTemplatePointer = new Memory(MAX_MATCH_TEMPLATE_SIZE);
            var matchingTemplateSize = new IntByReference();
            samDocumentLibraryAdapter.samCreateDocumentMatchingTemplate(model, id, 0, MAX_MATCH_TEMPLATE_SIZE, matchingTemplatePointer, matchingTemplateSize);
            // Copies only the reported number of bytes into a Java array, so the Template does not
            // keep the 1 MiB native buffer. For example, a reported 5000 yields a 5000-byte
            // template.
            return Template.of(matchingTemplatePointer.getByteArray(0, matchingTemplateSize.getValue()));
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        } finally {
            // Finalization errors are logged, not thrown, so they neither replace the exception
            // being propagated nor turn a successful return into a failure.
            if (model != null) {
                try {
                    samDocumentLibraryAdapter.samFinalizeDocumentModel(model);
                } catch (Exception e) {
                    LOG.error("The error occurred during finalization of the model.", e);
                }
            }
        }
    }

    /**
     * Same sequence as createMatchingTemplate, but calls samCreateDocumentAlignmentTemplate with
     * the alignment buffer size. Its result is the single alignment template in createTemplates.
     */
    @NotNull
    private Template createAlignmentTemplate(DocumentMetadata documentMetadata, @NotNull RawImage referenceDocumentImage) {
        Pointer model = null;
        try {
            var modelReference = new PointerByReference();
            samDocumentLibraryAdapter.samPrepareDocumentModel(modelReference, DEFAULT_DOCUMENT_WIDTH, 0);
            model = modelReference.getValue();

            String id = null;
            if (documentMetadata != null) {
                id = documentMetadata.getId();
                setDocumentMetadata(model, documentMetadata);
            }

            samDocumentLibraryAdapter.samSetDocumentReferenceImage(model, RawImageConverter.convertToSamColorImage(referenceDocumentImage));

            var alignmentTemplatePointer = new Memory(MAX_ALIGN_TEMPLATE_SIZE);
            var alignmentTemplateSize = new IntByReference();
            samDocumentLibraryAdapter.samCreateDocumentAlignmentTemplate(model, id, 0, MAX_ALIGN_TEMPLATE_SIZE, alignmentTemplatePointer, alignmentTemplateSize);
            return Template.of(alignmentTemplatePointer.getByteArray(0, alignmentTemplateSize.getValue()));
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        } finally {
            if (model != null) {
                try {
                    samDocumentLibraryAdapter.samFinalizeDocumentModel(model);
                } catch (Exception e) {
                    LOG.error("The error occurred during finalization of the model.", e);
                }
            }
        }
    }

    /**
     * Delegates to the cropper. The resize ratio is handed through unchanged.
     */
    @NotNull
    public RawImage crop(@NotNull RawImage rawImage, @NotNull Rectangle rectangle, double resizeRatio) {
        return imageCropper.crop(rawImage, rectangle, resizeRatio);
    }

    /**
     * Document is detected with the help of the color similarity and it must be in a highly contrasted surrounding. In the image corner there should be no background the same color as the document.
     */
    @NotNull
    public DetectedDocument detectDocument(@NotNull RawImage documentImage, @NotNull DetectDocumentSpeed speed) {
        if (documentImage == null) {
            throw new IllegalArgumentException("'documentImage' must not be null");
        }

        if (speed == null) {
            throw new IllegalArgumentException("'speed' must not be null");
        }

        // Detection needs no native model or context, so nothing has to be freed here. Only the
        // converted image struct and the output references are passed in.
        try {
            SamColorImage documentSamColorImage = RawImageConverter.convertToSamColorImage(documentImage);
            // Only one candidate is requested, which matches the single set of four corners read
            // back below.
            int maxCandidates = 1;
            // Eight ints hold four corners as x,y pairs, which CornerCoordinatesConverter turns
            // into Points.
            int[] cornerCoordinates = new int[8];
            IntByReference confidence = new IntByReference();
            DoubleByReference documentRatio = new DoubleByReference();

            samDocumentLibraryAdapter.samDetectDocumentC(documentSamColorImage, speed.getId(), maxCandidates, cornerCoordinates, confidence, documentRatio);

            var cornerPoints = CornerCoordinatesConverter.convertToPoints(cornerCoordinates);
            // Integer confidence scaled by 1000. A raw 870 becomes 0.87.
            var normalizedConfidence = confidence.getValue() / 1000d;
            CardCorners documentCorners = CardCorners.of(cornerPoints, normalizedConfidence);

            // In debug mode the image struct that was passed to detection is converted back to a
            // RawImage and attached. Otherwise DebugInfo is null.
            if (debug) {
                DetectedDocument.DebugInfo debugInfo = DetectedDocument.DebugInfo.of(SamColorImageConverter.convertToRawImage(documentSamColorImage));
                return DetectedDocument.of(documentRatio.getValue(), documentCorners, debugInfo);
            }

            return DetectedDocument.of(documentRatio.getValue(), documentCorners, null);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Identifies the probe model against a gallery of matching templates and returns up to
     * candidatesCount hits as template index plus score. The matching context is prepared on the
     * model and freed in the finally block.
     */
    public List<FindResult> find(
            @NotNull DocumentModel documentModel,
            @NotNull List<Template> galleryMatchingTemplates,
            int candidatesCount
    ) {
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        if (galleryMatchingTemplates == null) {
            throw new IllegalArgumentException("'galleryMatchingTemplates' must not be null");
        }

        // An empty gallery is rejected before any native context is created.
        if (galleryMatchingTemplates.isEmpty()) {
            throw new IllegalArgumentException("'galleryMatchingTemplates' must not be empty");
        }

        Pointer matchingContextPointer = null;
        try {
            var model = documentModel.getModel();
            var matchingContext = new PointerByReference();
            // The context is tied to the document model. The same IDENTIFICATION option is used as
            // in matchDocument and getDocumentMatchingScores.
            samDocumentLibraryAdapter.samPrepareMatchingC(model, SAM_MATCHING_OPTION_IDENTIFICATION, matchingContext);
            matchingContextPointer = matchingContext.getValue();

            // Each template's bytes are copied into their own native Memory, and a ByteByReference
            // is pointed at it so the library receives an array of pointers to template data. The
            // Memory blocks stay reachable through the references until the call returns.
            var galleryMatchingTemplateByReferenceArray =
                    galleryMatchingTemplates.stream().map(galleryMatchingTemplate -> {
                        var galleryMatchingTemplatePointer = new Memory(galleryMatchingTemplate.getBytes().length);
                        galleryMatchingTemplatePointer.write(0, galleryMatchingTemplate.getBytes(), 0, galleryMatchingTemplate.getBytes().length);
                        var galleryMatchingTemplateByReference = new ByteByReference();
                        galleryMatchingTemplateByReference.setPointer(galleryMatchingTemplatePointer);
                        return galleryMatchingTemplateByReference;
                    }).toArray(ByteByReference[]::new);
            int galleryMatchingTemplatesCount = galleryMatchingTemplateByReferenceArray.length;
            // Output arrays are sized by candidatesCount. A count of 0 yields an empty list, and a
            // negative count throws NegativeArraySizeException here, after the context was
            // prepared but before it is freed in finally.
            int[] bestRecordIds = new int[candidatesCount];
            int[] bestRecordScores = new int[candidatesCount];

            samDocumentLibraryAdapter.samFind(matchingContextPointer, galleryMatchingTemplateByReferenceArray, galleryMatchingTemplatesCount, 360, 0, bestRecordIds, bestRecordScores, candidatesCount);

            List<FindResult> results = new ArrayList<>();
            // Results are read in order and the loop stops at the first negative id, so ids [3, 0,
            // -1] give two results. Scores are divided by 1000, so 912 becomes 0.912.
            for (int i = 0; i < bestRecordIds.length; i++) {
                if (bestRecordIds[i] < 0) break;
                results.add(FindResult.of(bestRecordIds[i], bestRecordScores[i] / 1000d));
            }

            return results;
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        } finally {
            // Runs after success or failure, so the native context is released even when samFind
            // throws.
            if (matchingContextPointer != null) {
                samDocumentLibraryAdapter.samFinalizeMatching(matchingContextPointer);
            }
        }
    }

    /**
     * Measures image quality without a document model. The three integer measures are each divided
     * by 1000, so raw brightness 640 becomes 0.64.
     */
    public ImageParameters getDocumentImageParameters(@NotNull RawImage rawImage) {
        if (rawImage == null) {
            throw new IllegalArgumentException("'rawImage' must not be null");
        }

        try {
            SamColorImage samColorImage = RawImageConverter.convertToSamColorImage(rawImage);
            IntByReference brightness = new IntByReference();
            IntByReference sharpness = new IntByReference();
            IntByReference hotspotsScore = new IntByReference();

            samDocumentLibraryAdapter.samGetDocumentImageParameters(samColorImage, brightness, sharpness, hotspotsScore, null);

            return ImageParameters.of(
                    brightness.getValue() / 1000d,
                    sharpness.getValue() / 1000d,
                    hotspotsScore.getValue() / 1000d
            );
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Queries the loaded library's version. The three integers are copied as reported.
     */
    @NotNull
    public Version getVersion() {
        try {
            IntByReference majorVersion = new IntByReference();
            IntByReference minorVersion = new IntByReference();
            IntByReference patchVersion = new IntByReference();
            samDocumentLibraryAdapter.samGetVersion(majorVersion, minorVersion, patchVersion);
            return new Version(majorVersion.getValue(), minorVersion.getValue(), patchVersion.getValue());
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Matches the probe model against parallel alignment and matching galleries. It then picks the
     * best alignment template, turns the corners found during matching into probe-image corners
     * via the detected document, and looks up that template's aspect ratio in the map. All inputs
     * are validated before a native context is allocated.
     */
    public MatchDocumentResult matchDocument(
            @NotNull DocumentModel documentModel,
            @NotNull List<Template> galleryAlignmentTemplates,
            @NotNull List<Template> galleryMatchingTemplates,
            @NotNull Map<Template, Double> alignmentTemplateToAspectRatioMap
    ) {
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        if (galleryAlignmentTemplates == null) {
            throw new IllegalArgumentException("'galleryAlignmentTemplates' must not be null");
        }

        if (galleryAlignmentTemplates.isEmpty()) {
            throw new IllegalArgumentException("'galleryAlignmentTemplates' must not be empty");
        }

        if (galleryMatchingTemplates == null) {
            throw new IllegalArgumentException("'galleryMatchingTemplates' must not be null");
        }

        if (galleryMatchingTemplates.isEmpty()) {
            throw new IllegalArgumentException("'galleryMatchingTemplates' must not be empty");
        }

        if (alignmentTemplateToAspectRatioMap == null) {
            throw new IllegalArgumentException("'alignmentTemplateToAspectRatioMap' must not be null");
        }

        if (alignmentTemplateToAspectRatioMap.isEmpty()) {
            throw new IllegalArgumentException("'alignmentTemplateToAspectRatioMap' must not be empty");
        }

        Pointer matchingContext = null;
        try {
            var model = documentModel.getModel();
            var matchingContextReference = new PointerByReference();
            // Prepared first because samMatchDocument needs this context. The finally block frees
            // it whatever happens later.
            samDocumentLibraryAdapter.samPrepareMatchingC(model, SAM_MATCHING_OPTION_IDENTIFICATION, matchingContextReference);
            matchingContext = matchingContextReference.getValue();
            SamColorImage alignmentImage = new SamColorImage();
            // On the first call imageArray is still null, so only width and height are read back
            // from the struct. The pixel buffer is allocated after that.
            samDocumentLibraryAdapter.samGetDocumentAlignmentImage(model, alignmentImage); // the first call to get the size of image
            // The long cast keeps the byte count from overflowing int. For example, 40000 by 20000
            // pixels times 4 is 3.2 billion, more than Integer.MAX_VALUE.
            alignmentImage.imageArray = new Memory((long) alignmentImage.width * alignmentImage.height * 4); // *4 because of RGBA image
            samDocumentLibraryAdapter.samGetDocumentAlignmentImage(model, alignmentImage);

            // Both galleries are turned into pointer arrays, and their positions are kept so that
            // an index returned by the library refers to the same position in the lists.
            var galleryAlignmentTemplateByReferenceArray = TemplateToReferenceConverter.convertTemplatesToReferenceArray(galleryAlignmentTemplates);
            var galleryMatchingTemplateByReferenceArray = TemplateToReferenceConverter.convertTemplatesToReferenceArray(galleryMatchingTemplates);

            IntByReference alignmentConfidence = new IntByReference();
            IntByReference bestAlignmentTemplateIndex = new IntByReference();
            IntByReference matchingScore = new IntByReference();
            IntByReference rotation = new IntByReference();
            int[] cornerCoordinates = new int[8];

            // The single template count passed is the alignment gallery's length, and both pointer
            // arrays are handed over with that count. The outputs are alignment confidence, best
            // alignment index, matching score, rotation and eight raw corner coordinates.
            samDocumentLibraryAdapter.samMatchDocument(
                    alignmentImage,
                    matchingContext,
                    galleryAlignmentTemplateByReferenceArray,
                    galleryMatchingTemplateByReferenceArray,
                    galleryAlignmentTemplateByReferenceArray.length,
                    180,
                    0,
                    alignmentConfidence,
                    bestAlignmentTemplateIndex,
                    matchingScore,
                    rotation,
                    cornerCoordinates
            );

            // Requires a model that carries a DetectedDocument, as createDocumentModel produces.
            // That detection's corners and ratio feed the corner combination below.
            var detectedDocument = documentModel.getDetectedDocument();
            var detectedDocumentCornerPoints = CornerCoordinatesConverter.convertToCoordinates(detectedDocument.getCardCorners().getCornerPointList());
            var documentCornerCoordinates = new int[8];

            // This combines the corners found during matching with the detected document's
            // corners and ratio. The corners were detected on the probe image itself, so its width
            // is both the original and the detection width. The result in
            // documentCornerCoordinates is what gets returned as the document corners.
            samDocumentLibraryAdapter.samGetDocumentImageCornerPoints(
                    documentModel.getImage().getWidth(),
                    documentModel.getImage().getWidth(),
                    detectedDocumentCornerPoints,
                    detectedDocument.getDocumentRatio(),
                    cornerCoordinates,
                    documentCornerCoordinates
            );

            // The index returned by the library selects the template from the alignment list, and
            // that Template is the key for the aspect-ratio lookup.
            var bestMatchingTemplate = galleryAlignmentTemplates.get(bestAlignmentTemplateIndex.getValue());
            var bestMatchingAspectRatio = alignmentTemplateToAspectRatioMap.get(bestMatchingTemplate);

            // A missing map entry aborts with a RuntimeException. The matching context is still
            // freed in the finally block.
            if (bestMatchingAspectRatio == null) {
                throw new RuntimeException("Aspect ratio for alignment template is not available.");
            }

            var documentCornerPoints = CornerCoordinatesConverter.convertToPoints(documentCornerCoordinates);
            // Confidence and score are both scaled by 1000. For example, 750 becomes 0.75 and 1200
            // becomes 1.2.
            var normalizedAlignmentConfidence = alignmentConfidence.getValue() / 1000d;
            var normalizedMatchingScore = matchingScore.getValue() / 1000d;

            // Debug mode fetches the matching image with the same two-call pattern. It also
            // attaches the alignment image and the raw matching corners from before they were
            // combined with the detection.
            if (debug) {
                SamColorImage matchingImage = new SamColorImage();
                samDocumentLibraryAdapter.samGetDocumentMatchingImage(model, matchingImage); // the first call to get the size of image
                matchingImage.imageArray = new Memory((long) matchingImage.width * matchingImage.height * 4); // *4 because of RGBA image
                samDocumentLibraryAdapter.samGetDocumentMatchingImage(model, matchingImage); // the second one to populate image array

                return MatchDocumentResult.of(
                        bestAlignmentTemplateIndex.getValue(),
                        documentCornerPoints,
                        normalizedAlignmentConfidence,
                        bestMatchingAspectRatio,
                        normalizedMatchingScore,
                        MatchDocumentResult.DebugInfo.of(
                                SamColorImageConverter.convertToRawImage(matchingImage),
                                SamColorImageConverter.convertToRawImage(alignmentImage),
                                CornerCoordinatesConverter.convertToPoints(cornerCoordinates)
                        )
                );
            } else {
                return MatchDocumentResult.of(
                        bestAlignmentTemplateIndex.getValue(),
                        documentCornerPoints,
                        normalizedAlignmentConfidence,
                        bestMatchingAspectRatio,
                        normalizedMatchingScore,
                        null
                );
            }
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        } finally {
            if (matchingContext != null) {
                samDocumentLibraryAdapter.samFinalizeMatching(matchingContext);
            }
        }
    }

    /**
     * Scores the probe model against every matching template in four rotations, without choosing a
     * best match. The context is prepared on the model and freed in the finally block.
     */
    public List<DocumentMatchingScoreResult> getDocumentMatchingScores(
            @NotNull DocumentModel documentModel,
            @NotNull List<Template> galleryMatchingTemplates
    ) {
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        if (galleryMatchingTemplates == null) {
            throw new IllegalArgumentException("'galleryMatchingTemplates' must not be null");
        }

        if (galleryMatchingTemplates.isEmpty()) {
            throw new IllegalArgumentException("'galleryMatchingTemplates' must not be empty");
        }

        Pointer matchingContext = null;
        try {
            var model = documentModel.getModel();
            var matchingContextReference = new PointerByReference();
            samDocumentLibraryAdapter.samPrepareMatchingC(model, SAM_MATCHING_OPTION_IDENTIFICATION, matchingContextReference);
            matchingContext = matchingContextReference.getValue();

            var galleryMatchingTemplateByReferenceArray = TemplateToReferenceConverter.convertTemplatesToReferenceArray(galleryMatchingTemplates);
            // Four ints per template, one per rotation. Three templates need 12 slots, and
            // template k uses slots 4k to 4k+3.
            var matchingScores = new int[galleryMatchingTemplateByReferenceArray.length * 4];

            samDocumentLibraryAdapter.samGetDocumentMatchingScores(
                    matchingContext,
                    galleryMatchingTemplateByReferenceArray,
                    galleryMatchingTemplateByReferenceArray.length,
                    0,
                    matchingScores
            );

            // Turns the flat array into one result per template, in gallery order.
            return mapMatchingScoresToDocumentMatchingScoreResults(matchingScores);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        } finally {
            if (matchingContext != null) {
                samDocumentLibraryAdapter.samFinalizeMatching(matchingContext);
            }
        }
    }

    /**
     * Walks the flat array in steps of four and maps slot j of each group to the j-th
     * ImageRotation constant in declaration order. For example, an 8-int array gives two results,
     * and the second uses slots 4 to 7.
     */
    private List<DocumentMatchingScoreResult> mapMatchingScoresToDocumentMatchingScoreResults(int[] matchingScores) {
        var documentMatchingScoreResults = new ArrayList<DocumentMatchingScoreResult>();
        var rotations = ImageRotation.values();

        for (int i = 0; i < matchingScores.length; i = i + 4) {
            var rotationMatchingScoreMap = new EnumMap<ImageRotation, Double>(ImageRotation.class);

            // Assumes ImageRotation declares at least four constants, because rotations[j] is read
            // for j from 0 to 3.
            for (int j = 0; j < 4; j++) {
                rotationMatchingScoreMap.put(rotations[j], normalizeDocumentMatchingScore(matchingScores[i + j]));
            }

            documentMatchingScoreResults.add(DocumentMatchingScoreResult.of(rotationMatchingScoreMap));
        }

        return documentMatchingScoreResults;
    }

    /**
     * Divides by 2500 instead of the 1000 used elsewhere. A raw 2000 becomes 0.8.
     */
    private double normalizeDocumentMatchingScore(int score) {
        return score / SAM_GET_DOCUMENT_MATCHING_SCORE_MAX;
    }

    /**
     * Reads text from a raw image with explicit feature and sequencer models, with no document
     * model involved. All arguments are validated here, and the native work and exception wrapping
     * happen in the two helpers below.
     */
    @NotNull
    public RecognizedText recognizeText(
            @NotNull RawImage rawImage,
            int maxRotation,
            @NotNull FeatureModel featureModel,
            @NotNull SequencerModel sequencerModel,
            int maxRowsCount,
            int maxCharactersCount
    ) {
        if (rawImage == null) {
            throw new IllegalArgumentException("'rawImage' must not be null");
        }

        // Accepts 0 to 10 inclusive. An 11 or a -1 throws before any native memory is allocated.
        if (maxRotation > 10 || maxRotation < 0) {
            throw new IllegalArgumentException("'maxRotation' must be between 0 and 10");
        }

        if (featureModel == null) {
            throw new IllegalArgumentException("'featureModel' must not be null");
        }

        if (sequencerModel == null) {
            throw new IllegalArgumentException("'sequencerModel' must not be null");
        }

        if (maxRowsCount <= 0) {
            throw new IllegalArgumentException("'maxRowsCount' must be greater than 0");
        }

        if (maxCharactersCount <= 0) {
            throw new IllegalArgumentException("'maxCharactersCount' must be greater than 0");
        }

        // Arguments are checked before this call, so the helpers can assume valid sizes.
        return recognizeTextSafely(rawImage, maxRotation, featureModel, sequencerModel, maxRowsCount, maxCharactersCount);
    }

    /**
     * Only turns adapter exceptions into SamException, leaving recognizeTextInternal free of
     * try/catch.
     */
    @NotNull
    private RecognizedText recognizeTextSafely(
            @NotNull RawImage rawImage,
            int maxRotation,
            @NotNull FeatureModel featureModel,
            @NotNull SequencerModel sequencerModel,
            int maxRowsCount,
            int maxCharactersCount
    ) {
        try {
            return recognizeTextInternal(rawImage, maxRotation, featureModel, sequencerModel, maxRowsCount, maxCharactersCount);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Allocates every output buffer from the given limits, runs recognition in one native call and
     * builds the result from the filled buffers.
     */
    @NotNull
    private RecognizedText recognizeTextInternal(
            @NotNull RawImage rawImage,
            int maxRotation,
            @NotNull FeatureModel featureModel,
            @NotNull SequencerModel sequencerModel,
            int maxRowsCount,
            int maxCharactersCount
    ) {
        SamColorImage samColorImage = RawImageConverter.convertToSamColorImage(rawImage);
        ByteByReference featureModelReference = featureModel.toByteReference();
        ByteByReference sequencerModelReference = sequencerModel.toByteReference();

        // 4 bytes for each character (in UTF-8 encoding) + 1 byte for zero byte to mark termination of string
        int textMemorySize = resolveTextMemorySize(maxCharactersCount);
        ByteByReference textReference = createTextReference(textMemorySize);
        // One confidence slot per allowed row. The X and Y arrays below have one slot per allowed
        // character.
        int[] rowConfidences = new int[maxRowsCount];
        int[] coordinatesX = new int[maxCharactersCount];
        int[] coordinatesY = new int[maxCharactersCount];
        IntByReference charactersCount = new IntByReference();
        IntByReference confidence = new IntByReference();

        // The library writes UTF-8 text into the text buffer. It fills row confidences,
        // per-character coordinates, the character count and the overall confidence.
        samDocumentLibraryAdapter.samRecognizeModelTextC(samColorImage, maxRotation, featureModelReference, sequencerModelReference, maxRowsCount,
                maxCharactersCount, textReference, rowConfidences, coordinatesX, coordinatesY, charactersCount, confidence);

        // Only the overall confidence is read from its reference. The character count is not used
        // when building the result.
        return createRecognizedText(textReference, textMemorySize, coordinatesX, coordinatesY, rowConfidences, confidence);
    }

    /**
     * Reserves the worst-case UTF-8 size plus the terminating zero byte. For example, 100
     * characters need 4 * 100 + 1 = 401 bytes.
     */
    private int resolveTextMemorySize(int maxCharactersCount) {
        int maxUtf8CharacterSize = 4;
        int stringTerminationZeroByteSize = 1;
        return maxUtf8CharacterSize * maxCharactersCount + stringTerminationZeroByteSize;
    }

    /**
     * Allocates native memory of the given size and wraps it in a ByteByReference, because the
     * native call takes a byte reference for the text output.
     */
    private ByteByReference createTextReference(int textMemorySize) {
        Pointer textPointer = new Memory(textMemorySize);
        ByteByReference textReference = new ByteByReference();
        textReference.setPointer(textPointer);
        return textReference;
    }

    /**
     * Decodes the text, splits it into lines and pairs each line with its row confidence divided
     * by 1000 and its character points. The resize factor is always 0 on this path.
     */
    private RecognizedText createRecognizedText(
            ByteByReference textReference,
            int textMemorySize,
            int[] coordinatesX,
            int[] coordinatesY,
            int[] linesConfidences,
            IntByReference confidence
    ) {
        String value = resolveStringValueInUtf8TextReference(textReference.getPointer(), textMemorySize);

        // StringUtils.split drops empty tokens, and on an empty string it returns an empty array,
        // which yields a RecognizedText with no lines.
        String[] lines = StringUtils.split(value, '\n');
        List<List<Point>> linesCharactersPoints = coordinatesToCharactersPoints(coordinatesX, coordinatesY, value);
        List<TextLine> textLines = new ArrayList<>();
        for (int j = 0; j < lines.length; j++) {
            // Row confidence is scaled by 1000, so a raw 930 becomes 0.93. Line j is paired with
            // the j-th list of points.
            TextLine textLine = TextLine.of(lines[j], linesConfidences[j] / 1000d, 0, linesCharactersPoints.get(j));
            textLines.add(textLine);
        }

        double normalizedConfidence = confidence.getValue() / 1000d;
        return RecognizedText.of(textLines, normalizedConfidence);
    }

    /**
     * Converts array of bytes in UTF-8 encoding to string. Conversion stops on first byte with zero value.
     *
     * @param textPointer      pointer to UTF-8 bytes array
     * @param textMemorySize length of bytes in text pointer
     * @return string
     */
    private String resolveStringValueInUtf8TextReference(Pointer textPointer, int textMemorySize) {
        // Reads the whole buffer, then cuts at the first zero byte. If there is no zero byte, the
        // full buffer is decoded.
        byte[] textBytes = textPointer.getByteArray(0, textMemorySize);
        int terminationZeroByteIndex = findTerminationZeroByteIndex(textBytes);
        return new String(textBytes, 0, terminationZeroByteIndex, StandardCharsets.UTF_8);
    }

    /**
     * Returns the index of the first zero byte, or the array length if there is none. For bytes
     * [65, 66, 0, 67] it returns 2, which decodes to "AB".
     */
    private int findTerminationZeroByteIndex(byte[] textBytes) {
        int index = 0;
        while (index < textBytes.length && textBytes[index] != 0) {
            index++;
        }
        return index;
    }

    /**
     * Reads texts using model text boxes. Text boxes of model should be set in documentModel using
     * {@link SamDocument#setDocumentMetadata(DocumentModel, DocumentMetadata, List, double)} before calling this method.
     *
     * @param documentModel               document model
     * @param textsIndices           list of indices of used text boxes (start with 0). Indices have to be in right order.
     * @param maxRotation            maximum rotation (0 - no rotations, 1, 2, ..., 10)
     * @param maxCharactersCount max number of characters to return
     * @return list of recognized texts. If text box was not used there is NULL at given index in list.
     */
    @NotNull
    public List<RecognizedText> recognizeTexts(
            @NotNull DocumentModel documentModel,
            @NotNull List<Integer> textsIndices,
            int maxRotation,
            int maxCharactersCount
    ) {
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        if (textsIndices == null) {
            throw new IllegalArgumentException("'textsIndices' must not be null");
        }

        if (maxRotation > 10 || maxRotation < 0) {
            throw new IllegalArgumentException("'maxRotation' must be between 0 and 10");
        }

        if (maxCharactersCount <= 0) {
            throw new IllegalArgumentException("'maxCharactersCount' must be greater than 0");
        }

        try {
            var model = documentModel.getModel();
            int textBoxesCount = textsIndices.size();
            // Copies the boxed indices into an int array for the native call. A null element would
            // throw NullPointerException during unboxing.
            int[] textBoxIndices = new int[textBoxesCount];
            for (int i = 0; i < textBoxesCount; i++) {
                textBoxIndices[i] = textsIndices.get(i);
            }
            // 4 bytes for each character (in UTF-8 encoding) + 1 byte for zero byte to mark termination of string
            Pointer[] recognizedTexts = new Pointer[textBoxesCount];
            int textMemorySize = resolveTextMemorySize(maxCharactersCount);
            initializeTwoDimensionArray(textBoxesCount, recognizedTexts, textMemorySize);

            int[] characterCounts = new int[textBoxesCount];
            int[] confidences = new int[textBoxesCount];
            // Each per-box int buffer holds maxCharactersCount ints of 4 bytes. With 50 characters
            // that is 200 bytes per buffer, and the text buffer holds 201 bytes.
            int intMemorySize = 4 * maxCharactersCount;
            Pointer[] rowConfidences = new Pointer[textBoxesCount];
            // Each box gets its own Memory block, so the library receives an array of pointers,
            // one block per box, for every output.
            initializeTwoDimensionArray(textBoxesCount, rowConfidences, intMemorySize);
            Pointer[] rowResizeFactors = new Pointer[textBoxesCount];
            initializeTwoDimensionArray(textBoxesCount, rowResizeFactors, intMemorySize);
            Pointer[] coordinatesX = new Pointer[textBoxesCount];
            initializeTwoDimensionArray(textBoxesCount, coordinatesX, intMemorySize);
            Pointer[] coordinatesY = new Pointer[textBoxesCount];
            initializeTwoDimensionArray(textBoxesCount, coordinatesY, intMemorySize);

            // Fills, per box, the UTF-8 text, row confidences, row resize factors, character
            // coordinates, character count and overall confidence.
            samDocumentLibraryAdapter.samGetDocumentText(model, textBoxesCount, textBoxIndices, maxRotation,
                    0, maxCharactersCount, recognizedTexts, rowConfidences, rowResizeFactors, coordinatesX, coordinatesY, characterCounts, confidences);

            // The result has one entry per requested index, in request order. A null entry marks a
            // box whose text came back empty.
            return getRecognizedTexts(recognizedTexts, textMemorySize, characterCounts, confidences, rowConfidences, rowResizeFactors, coordinatesX, coordinatesY);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Reads texts using model text label boxes. Text label boxes of model should be set in documentModel using
     * {@link SamDocument#setDocumentMetadata(DocumentModel, DocumentMetadata, List, double)} before calling this method.
     *
     * @param documentModel               document model
     * @param labelIndices           list of indices of used text boxes (start with 0). Indices have to be in right order.
     * @param maxRotation            maximum rotation (0 - no rotations, 1, 2, ..., 10)
     * @param maxCharactersCount max number of characters to return
     * @return list of recognized texts. If text box was not used there is NULL at given index in list.
     */
    @NotNull
    public List<RecognizedText> recognizeTextLabels(
            @NotNull DocumentModel documentModel,
            @NotNull List<Integer> labelIndices,
            int maxRotation,
            int maxCharactersCount
    ) {
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        if (labelIndices == null) {
            throw new IllegalArgumentException("'textsIndices' must not be null");
        }

        if (maxRotation > 10 || maxRotation < 0) {
            throw new IllegalArgumentException("'maxRotation' must be between 0 and 10");
        }

        if (maxCharactersCount <= 0) {
            throw new IllegalArgumentException("'maxCharactersCount' must be greater than 0");
        }

        // Same buffer layout as recognizeTexts, but the label boxes set by setDocumentMetadata are
        // read through samGetDocumentLabelText.
        try {
            var model = documentModel.getModel();
            int labelTextBoxesCount = labelIndices.size();
            int[] labelTextBoxIndices = new int[labelTextBoxesCount];
            for (int i = 0; i < labelTextBoxesCount; i++) {
                labelTextBoxIndices[i] = labelIndices.get(i);
            }
            // 4 bytes for each character (in UTF-8 encoding) + 1 byte for zero byte to mark termination of string
            Pointer[] recognizedTextLabels = new Pointer[labelTextBoxesCount];
            int textMemorySize = resolveTextMemorySize(maxCharactersCount);
            initializeTwoDimensionArray(labelTextBoxesCount, recognizedTextLabels, textMemorySize);

            int[] characterCounts = new int[labelTextBoxesCount];
            int[] confidences = new int[labelTextBoxesCount];
            int intMemorySize = 4 * maxCharactersCount;
            Pointer[] rowConfidences = new Pointer[labelTextBoxesCount];
            initializeTwoDimensionArray(labelTextBoxesCount, rowConfidences, intMemorySize);
            Pointer[] rowResizeFactors = new Pointer[labelTextBoxesCount];
            initializeTwoDimensionArray(labelTextBoxesCount, rowResizeFactors, intMemorySize);
            Pointer[] coordinatesX = new Pointer[labelTextBoxesCount];
            initializeTwoDimensionArray(labelTextBoxesCount, coordinatesX, intMemorySize);
            Pointer[] coordinatesY = new Pointer[labelTextBoxesCount];
            initializeTwoDimensionArray(labelTextBoxesCount, coordinatesY, intMemorySize);

            // The arguments mirror the text-box call, with label indices instead of text-box
            // indices.
            samDocumentLibraryAdapter.samGetDocumentLabelText(model, labelTextBoxesCount, labelTextBoxIndices, maxRotation,
                    0, maxCharactersCount, recognizedTextLabels, rowConfidences, rowResizeFactors, coordinatesX, coordinatesY, characterCounts, confidences);

            return getRecognizedTexts(recognizedTextLabels, textMemorySize, characterCounts, confidences, rowConfidences, rowResizeFactors, coordinatesX, coordinatesY);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Decodes each box's buffers into a RecognizedText, or null when the decoded text is empty.
     * The number of boxes comes from characterCounts.length.
     */
    @NotNull
    private List<RecognizedText> getRecognizedTexts(Pointer[] recognizedTexts, int textMemorySize, int[] characterCounts, int[] confidences, Pointer[] rowConfidences, Pointer[] rowResizeFactors, Pointer[] coordinatesX, Pointer[] coordinatesY) {
        List<RecognizedText> result = new ArrayList<>();
        for (int i = 0; i < characterCounts.length; i++) {
            String value = resolveStringValueInUtf8TextReference(recognizedTexts[i], textMemorySize);
            if (!value.isEmpty()) {
                // Coordinates are read for value.length() characters, so they must be taken before
                // the text is split into lines.
                List<List<Point>> linesCharactersPoints = coordinatesToCharactersPoints(coordinatesX[i], coordinatesY[i], value);

                String[] lines = StringUtils.split(value, '\n');
                List<TextLine> textLines = new ArrayList<>();
                // One confidence int is read per non-empty line. Each is divided by 1000 below.
                int[] linesConfidences = rowConfidences[i].getIntArray(0, lines.length);

                // convert array of integer values from adapted resize factor
                int[] linesResizeFactors;
                // A null factor pointer is replaced by zeros, which then scale to 0.0 per line.
                if (rowResizeFactors[i] != null) {
                    linesResizeFactors = rowResizeFactors[i].getIntArray(0, lines.length);
                } else {
                    linesResizeFactors = new int[lines.length]; // default zero value has the same meaning as unadapted ratio
                }

                for (int j = 0; j < lines.length; j++) {
                    // Resize factors are fixed-point values with 1024 as the unit, so 1024 becomes
                    // 1.0 and 512 becomes 0.5. Confidences are scaled by 1000.
                    textLines.add(TextLine.of(lines[j], linesConfidences[j] / 1000d, linesResizeFactors[j] / 1024d, linesCharactersPoints.get(j)));
                }

                result.add(RecognizedText.of(textLines, confidences[i] / 1000d));
            } else { // value is empty
                result.add(null);
            }
        }
        return result;
    }

    /**
     * Performs the document authenticity check.
     *
     * @param documentModel     document model which holds information about document
     * @param authenticityModel authenticity model
     * @return autenticity score
     */
    public double checkDocumentAuthenticity(@NotNull DocumentModel documentModel, AuthenticityModel authenticityModel) {
        // Checks the model's authenticity, using the old call or the model-based call depending on
        // the instance-wide flag.
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        // A null authenticity model is accepted only in old mode, where it is never dereferenced.
        if (!oldAuthenticity && authenticityModel == null) {
            throw new IllegalArgumentException("'authenticityModel' must not be null");
        }

        try {
            var model = documentModel.getModel();
            IntByReference authenticityScore = new IntByReference();

            if (oldAuthenticity) {
                samDocumentLibraryAdapter.samGetDocumentAuthenticityOld(model, 0, authenticityScore);
            } else {
                samDocumentLibraryAdapter.samGetDocumentAuthenticity(model, authenticityModel.toByteReference(), 0, authenticityScore);
            }

            // Sentinel -9999 maps to 0. Otherwise the raw score is shifted and halved, so a raw
            // 500 becomes 0.75.
            return normalizeAuthenticityScore(authenticityScore);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Computes color similarity coefficient of the document. Higher value indicates higher probability that document is original.
     *
     * @param documentModel document model which holds information about document
     */
    public double getDocumentColorSimilarity(@NotNull DocumentModel documentModel) {
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        try {
            var model = documentModel.getModel();
            IntByReference score = new IntByReference();

            samDocumentLibraryAdapter.samGetDocumentColorProfileSimilarity(model, score);

            // Raw similarity is scaled by 1000, so 820 becomes 0.82.
            return score.getValue() / 1000d;
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }

    }

    /**
     * Computes authenticity score of label. Label may contain text or image.
     * Higher score indicates higher probability that label is original.
     *
     * @param documentModel  document model
     * @param imageLabelIndex index of label to check
     * @return autenticity score
     */
    public LabelCheckAuthenticityResult checkLabelAuthenticity(@NotNull DocumentModel documentModel, int imageLabelIndex) {
        // Reads one label's authenticity score and two method confidences, all normalized with
        // normalizeAuthenticityScore.
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        if (imageLabelIndex < 0) {
            throw new IllegalArgumentException("'imageLabelIndex' must not be lower than 0");
        }

        try {
            var model = documentModel.getModel();
            IntByReference score = new IntByReference();
            IntByReference authenticityMethod1Confidence = new IntByReference();
            IntByReference authenticityMethod2Confidence = new IntByReference();

            // Only the old call fills the two method confidences. In the model-based branch they
            // keep their initial 0, which normalizes to (0 + 1000) / 2000 = 0.5.
            if (oldAuthenticity) {
                samDocumentLibraryAdapter.samGetDocumentLabelAuthenticity(model, imageLabelIndex, score, authenticityMethod1Confidence, authenticityMethod2Confidence);
            } else {
                getDocumentImageLabelAuthenticityWithModel(model, score, imageLabelIndex);
            }

            return LabelCheckAuthenticityResult.of(normalizeAuthenticityScore(score), Arrays.asList(normalizeAuthenticityScore(authenticityMethod1Confidence), normalizeAuthenticityScore(authenticityMethod2Confidence)));
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Computes similarity of text box label with template. For example to find similarity of MRZ with a pattern. Higher value indicate higher similarity.
     *
     * @param documentModel  document model
     * @param labelIndex index of label to check
     * @return similarity score
     */
    public LabelCheckSimilarityResult checkLabelSimilarity(@NotNull DocumentModel documentModel, int labelIndex) {
        // The label index goes to the library unchecked. The returned positions are raw ints, and
        // only the similarity is normalized.
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        try {
            var model = documentModel.getModel();
            IntByReference similarity = new IntByReference();
            IntByReference xPos = new IntByReference();
            IntByReference yPos = new IntByReference();

            samDocumentLibraryAdapter.samGetDocumentLabelSimilarity(model, labelIndex, similarity, xPos, yPos);

            return LabelCheckSimilarityResult.of(normalizeSimilarityConfidence(similarity), xPos.getValue(), yPos.getValue());
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Sentinel -9999 becomes -1 to mark an unavailable value. Otherwise the value is scaled by
     * 1000, so 650 becomes 0.65.
     */
    private double normalizeSimilarityConfidence(IntByReference confidence) {
        return confidence.getValue() == AUTHENTICITY_SCORE_NOT_AVAILABLE_VALUE ? -1 : confidence.getValue() / 1000d;
    }

    /**
     * Computes authenticity score of textbox. Higher score indicates higher probability that textbox is original.
     *
     * @param documentModel   document model
     * @param textBoxIndex index of textbox to check
     * @return autenticity score
     */
    public TextBoxCheckAuthenticityResult checkTextBoxAuthenticity(@NotNull DocumentModel documentModel, int textBoxIndex) {
        // Unlike checkLabelAuthenticity, this has a single native call for both modes, and the
        // text-box index is not range-checked here.
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        try {
            var model = documentModel.getModel();
            IntByReference authenticityScore = new IntByReference();
            IntByReference authenticityMethod1Confidence = new IntByReference();
            IntByReference authenticityMethod2Confidence = new IntByReference();

            samDocumentLibraryAdapter.samGetDocumentTextBoxAuthenticity(model, textBoxIndex, authenticityScore, authenticityMethod1Confidence, authenticityMethod2Confidence);

            return TextBoxCheckAuthenticityResult.of(normalizeAuthenticityScore(authenticityScore), Arrays.asList(normalizeAuthenticityScore(authenticityMethod1Confidence), normalizeAuthenticityScore(authenticityMethod2Confidence)));
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Maps a raw score r to (r + 1000) / 2000. For example, -1000 gives 0, 0 gives 0.5 and 1000
     * gives 1. The sentinel -9999 gives 0 directly instead of a negative value.
     */
    private double normalizeAuthenticityScore(IntByReference authenticityScore) {
        return authenticityScore.getValue() == AUTHENTICITY_SCORE_NOT_AVAILABLE_VALUE ? 0 : (authenticityScore.getValue() + 1000d) / 2000d;
    }

    /**
     * Gives each of the first rowsCount slots its own native block of memorySize bytes. Slots at
     * or beyond rowsCount stay null.
     */
    private void initializeTwoDimensionArray(int rowsCount, Pointer[] array, int memorySize) {
        for (int i = 0; i < rowsCount; i++) {
            array[i] = new Memory(memorySize);
        }
    }

    /**
     * Each text box buffer holds maxCharactersCount ints. value.length() ints are read from it,
     * indexed by UTF-16 position in the decoded string.
     */
    @NotNull
    private List<List<Point>> coordinatesToCharactersPoints(Pointer coordinatesX, Pointer coordinatesY, String value) {
        // Reads one int per UTF-16 char of the decoded string. This includes newline positions,
        // whose coordinates are then skipped.
        int[] charactersCoordinatesX = coordinatesX.getIntArray(0, value.length());
        int[] charactersCoordinatesY = coordinatesY.getIntArray(0, value.length());

        return coordinatesToCharactersPoints(charactersCoordinatesX, charactersCoordinatesY, value);
    }

    /**
     * Splits the per-character points at every newline. For example, "AB\nC" gives [[A,B],[C]]. A
     * trailing newline adds a final empty list, and an empty string gives one empty list.
     */
    @NotNull
    private List<List<Point>> coordinatesToCharactersPoints(int[] charactersCoordinatesX, int[] charactersCoordinatesY, String value) {
        var linesCharactersPoints = new ArrayList<List<Point>>();
        List<Point> charactersPoints = new ArrayList<>();
        char[] valueChars = value.toCharArray();

        for (int j = 0; j < value.length(); j++) {
            // The coordinate at a newline's index is consumed but not stored, so point indices
            // stay aligned with character indices.
            if (valueChars[j] == '\n') {
                linesCharactersPoints.add(new ArrayList<>(charactersPoints));
                charactersPoints.clear();
            } else {
                charactersPoints.add(Point.of(charactersCoordinatesX[j], charactersCoordinatesY[j]));
            }
        }

        // Closes the last line, which has no newline after it.
        linesCharactersPoints.add(new ArrayList<>(charactersPoints));
        return linesCharactersPoints;
    }

    /**
     * Applies metadata to a raw native model in a fixed order: properties, then text models, text
     * boxes, labels, the alignment template and authenticity models. Empty lists and a null
     * alignment template are skipped.
     */
    private void setDocumentMetadata(@NotNull Pointer documentModel, @NotNull DocumentMetadata documentMetadata) {
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        if (documentMetadata == null) {
            throw new IllegalArgumentException("'documentMetadata' must not be null");
        }

        // Id and properties are set on every call, even when all the other metadata lists are
        // empty.
        samDocumentLibraryAdapter.samSetDocumentProperties(documentModel, documentMetadata.getId(), documentMetadata.getProperties());

        // this way text models are set for all document fields
        if (documentMetadata.getFeatureModels().size() > 0 && documentMetadata.getSequencerModels().size() > 0) {
            setDocumentTextModels(documentModel, documentMetadata.getFeatureModels(), documentMetadata.getSequencerModels());
        }

        if (documentMetadata.getTexts().size() > 0) {
            setDocumentTextBoxes(documentModel, documentMetadata.getTexts());
        }

        if (documentMetadata.getLabels().size() > 0) {
            setDocumentLabels(documentModel, documentMetadata.getLabels());
        }

        Template alignmentTemplate = documentMetadata.getAlignmentTemplate();

        // The template bytes are copied into fresh native memory before being handed to the model.
        if (alignmentTemplate != null) {
            var alignmentTemplatePointer = new Memory(alignmentTemplate.getBytes().length);
            alignmentTemplatePointer.write(0, alignmentTemplate.getBytes(), 0, alignmentTemplate.getBytes().length);
            samDocumentLibraryAdapter.samSetDocumentAlignmentTemplate(documentModel, alignmentTemplatePointer);
        }

        // Also passes the text and label lists, because each box's authenticity-model index must
        // be sent alongside the models.
        if (documentMetadata.getAuthenticityModels().size() > 0) {
            setDocumentAuthenticityModels(documentModel, documentMetadata.getAuthenticityModels(), documentMetadata.getTexts(), documentMetadata.getLabels());
        }
    }

    /**
     * Builds per-text and per-label arrays of authenticity-model indices, using -1 where a box has
     * none. For example, texts with indices [0, null, 1] give [0, -1, 1].
     */
    private void setDocumentAuthenticityModels(Pointer documentModel, List<AuthenticityModel> authenticityModels, List<Text> texts, List<Label> labels) {
        ByteByReference[] authenticityModelsAsByteArray = getAuthenticityModelsAsByteArray(authenticityModels);
        int[] textFieldIds = new int[texts.size()];

        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).getAuthenticityModelIndex() == null) {
                textFieldIds[i] = -1;
            } else {
                textFieldIds[i] = texts.get(i).getAuthenticityModelIndex();
            }
        }

        int[] labelIds = new int[labels.size()];

        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).getAuthenticityModelIndex() == null) {
                labelIds[i] = -1;
            } else {
                labelIds[i] = labels.get(i).getAuthenticityModelIndex();
            }
        }

        samDocumentLibraryAdapter.samSetDocumentAuthenticityModels(documentModel, authenticityModelsAsByteArray, authenticityModelsAsByteArray.length, textFieldIds, labelIds);
    }

    /**
     * Converts each model to its byte reference, keeping list order so that the indices in the
     * text and label arrays refer to these positions.
     */
    private ByteByReference[] getAuthenticityModelsAsByteArray(List<AuthenticityModel> authenticityModels) {
        ByteByReference[] authenticityModelsArray = new ByteByReference[authenticityModels.size()];

        for (int i = 0; i < authenticityModels.size(); i++) {
            authenticityModelsArray[i] = authenticityModels.get(i).toByteReference();
        }

        return authenticityModelsArray;
    }

    /**
     * Converts both model lists to byte references in list order and passes each array with its
     * own length.
     */
    private void setDocumentTextModels(
            Pointer documentModel,
            List<FeatureModel> featureModels,
            List<SequencerModel> sequencerModels
    ) {
        ByteByReference[] featureModelsArray = new ByteByReference[featureModels.size()];

        for (int i = 0; i < featureModels.size(); i++) {
            featureModelsArray[i] = featureModels.get(i).toByteReference();
        }

        ByteByReference[] sequencerModelsArray = new ByteByReference[sequencerModels.size()];

        for (int i = 0; i < sequencerModels.size(); i++) {
            sequencerModelsArray[i] = sequencerModels.get(i).toByteReference();
        }

        samDocumentLibraryAdapter.samSetDocumentTextModels(documentModel, featureModelsArray, featureModelsArray.length, sequencerModelsArray, sequencerModelsArray.length);
    }

    /**
     * Flattens each text ROI into four consecutive ints (x, y, width, height), so box i occupies
     * slots 4i to 4i+3. The other per-box values go into parallel arrays at index i.
     */
    private void setDocumentTextBoxes(@NotNull Pointer documentModel, List<Text> texts) {
        int textBoxesCount = texts.size();
        int[] textBoxes = new int[textBoxesCount * 4];
        int[] textMaxRows = new int[textBoxesCount];
        double[] textScales = new double[textBoxesCount];
        int[] textFeatureModelIndices = new int[textBoxesCount];
        int[] textSequencerModelIndices = new int[textBoxesCount];
        String[] textProperties = new String[textBoxesCount];

        for (int i = 0; i < textBoxesCount; i++) {
            Text text = texts.get(i);
            Rectangle roi = text.getRoi();

            textBoxes[i * 4] = roi.getX();
            textBoxes[i * 4 + 1] = roi.getY();
            textBoxes[i * 4 + 2] = roi.getWidth();
            textBoxes[i * 4 + 3] = roi.getHeight();
            textMaxRows[i] = text.getMaxRow();
            textScales[i] = text.getScale();
            textFeatureModelIndices[i] = text.getFeatureModelIndex();
            textSequencerModelIndices[i] = text.getSequencerModelIndex();
            textProperties[i] = text.getProperties();
        }

        samDocumentLibraryAdapter.samSetDocumentTextBoxes(documentModel, textBoxes, textBoxesCount, textScales,
                textMaxRows, textFeatureModelIndices, textSequencerModelIndices, textProperties);
    }

    /**
     * Uses the same flat ROI layout as the text boxes, plus each label's content. A null scale or
     * null model index leaves that slot at the array default of 0.
     */
    private void setDocumentLabels(@NotNull Pointer documentModel, List<Label> labels) {
        int labelsCount = labels.size();
        int[] labelBoxes = new int[labelsCount * 4];
        String[] labelValues = new String[labelsCount];
        double[] labelScales = new double[labelsCount];
        int[] labelTextFeatureModelIndices = new int[labelsCount];
        int[] labelTextSequencerModelIndices = new int[labelsCount];
        String[] labelProperties = new String[labelsCount];

        for (int i = 0; i < labelsCount; i++) {
            Label label = labels.get(i);
            Rectangle roi = label.getRoi();
            labelBoxes[i * 4] = roi.getX();
            labelBoxes[i * 4 + 1] = roi.getY();
            labelBoxes[i * 4 + 2] = roi.getWidth();
            labelBoxes[i * 4 + 3] = roi.getHeight();
            labelValues[i] = label.getContent();

            if (label.getScale() != null) {
                labelScales[i] = label.getScale();
            }

            if (label.getFeatureModelIndex() != null) {
                labelTextFeatureModelIndices[i] = label.getFeatureModelIndex();
            }

            if (label.getSequencerModelIndex() != null) {
                labelTextSequencerModelIndices[i] = label.getSequencerModelIndex();
            }

            labelProperties[i] = label.getProperties();
        }

        samDocumentLibraryAdapter.samSetDocumentLabels(documentModel, labelBoxes, labelsCount, labelValues, labelScales, labelTextFeatureModelIndices,
                labelTextSequencerModelIndices, labelProperties);
    }

    /**
     * Delegates to SamCommon. The target size is passed through unchanged.
     */
    @NotNull
    public RawImage resize(@NotNull RawImage rawImage, int targetWidth, int targetHeight) {
        return samCommon.resize(rawImage, targetWidth, targetHeight);
    }

    /**
     * Delegates to SamCommon, which scales both dimensions by the given factor.
     */
    @NotNull
    public RawImage resize(@NotNull RawImage rawImage, double scale) {
        return samCommon.resize(rawImage, scale);
    }

    /**
     * Maps the quadrilateral given by four source corners onto the target rectangle inset by
     * padding. It returns a new image of the target rectangle's size.
     */
    @NotNull
    public RawImage warpPerspective(
            @NotNull RawImage rawImage,
            @NotNull List<@NotNull Point> cornerPoints,
            @NotNull Rectangle targetImageRectangle,
            int padding
    ) {
        if (rawImage == null) {
            throw new IllegalArgumentException("'rawImage' must not be null");
        }

        if (cornerPoints == null) {
            throw new IllegalArgumentException("'cornerPoints' must not be null");
        }

        if (cornerPoints.size() != 4) {
            throw new IllegalArgumentException("'cornerPoints.size()' must be equal 4");
        }

        if (targetImageRectangle == null) {
            throw new IllegalArgumentException("'targetImageRectangle' must not be null");
        }

        // Integer division bounds the padding. A width of 201 allows padding up to 100, and a
        // height of 9 allows at most 4.
        if (padding > targetImageRectangle.getWidth() / 2) {
            throw new IllegalArgumentException("'padding' must not be greater than targetImageRectangle.getWidth() / 2");
        }

        if (padding > targetImageRectangle.getHeight() / 2) {
            throw new IllegalArgumentException("'padding' must not be greater than targetImageRectangle.getHeight() / 2");
        }

        try {
            int[] sourceCornerCoordinates = CornerCoordinatesConverter.convertToCoordinates(cornerPoints);
            SamColorImage sourceSamColorImage = RawImageConverter.convertToSamColorImage(rawImage);
            // Target corners follow the same order as the source points, so the first source point
            // lands at the top-left inset corner.
            int[] targetCornerCoordinates = getTargetCornerCoordinates(targetImageRectangle, padding);
            SamColorImage targetSamColorImage = getTargetSamColorImage(targetImageRectangle.getWidth(), targetImageRectangle.getHeight());

            // The library writes the warped pixels into the target struct that SamCommon
            // allocated.
            samDocumentLibraryAdapter.samWarpPerspectiveC(sourceSamColorImage, sourceCornerCoordinates, targetSamColorImage, targetCornerCoordinates, 0);

            return SamColorImageConverter.convertToRawImage(targetSamColorImage);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Same validation and corner setup as warpPerspective, but it calls samWarpAffineC, which
     * takes no trailing option argument.
     */
    @NotNull
    public RawImage warpAffine(
            @NotNull RawImage rawImage,
            @NotNull List<@NotNull Point> cornerPoints,
            @NotNull Rectangle targetImageRectangle,
            int padding
    ) {
        if (rawImage == null) {
            throw new IllegalArgumentException("'rawImage' must not be null");
        }

        if (cornerPoints == null) {
            throw new IllegalArgumentException("'cornerPoints' must not be null");
        }

        if (cornerPoints.size() != 4) {
            throw new IllegalArgumentException("'cornerPoints.size()' must be equal 4");
        }

        if (targetImageRectangle == null) {
            throw new IllegalArgumentException("'targetImageRectangle' must not be null");
        }

        if (padding > targetImageRectangle.getWidth() / 2) {
            throw new IllegalArgumentException("'padding' must not be greater than targetImageRectangle.getWidth() / 2");
        }

        if (padding > targetImageRectangle.getHeight() / 2) {
            throw new IllegalArgumentException("'padding' must not be greater than targetImageRectangle.getHeight() / 2");
        }

        try {
            int[] sourceCornerCoordinates = CornerCoordinatesConverter.convertToCoordinates(cornerPoints);
            SamColorImage sourceSamColorImage = RawImageConverter.convertToSamColorImage(rawImage);
            int[] targetCornerCoordinates = getTargetCornerCoordinates(targetImageRectangle, padding);
            SamColorImage targetSamColorImage = getTargetSamColorImage(targetImageRectangle.getWidth(), targetImageRectangle.getHeight());

            samDocumentLibraryAdapter.samWarpAffineC(sourceSamColorImage, sourceCornerCoordinates, targetSamColorImage, targetCornerCoordinates);

            return SamColorImageConverter.convertToRawImage(targetSamColorImage);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Allocates an empty target image of the given size through SamCommon, for the warp functions
     * to fill.
     */
    @NotNull
    private SamColorImage getTargetSamColorImage(int width, int height) {
        return samCommon.getTargetSamColorImage(width, height);
    }

    /**
     * Corners in the order top-left, top-right, bottom-right, bottom-left, each inset by padding.
     * For a 200 by 100 target with padding 10 they are (10,10), (189,10), (189,89) and (10,89).
     */
    private int[] getTargetCornerCoordinates(@NotNull Rectangle targetImageRectangle, int padding) {
        int[] targetCornerCoordinates = new int[8];
        targetCornerCoordinates[0] = padding;
        targetCornerCoordinates[1] = padding;
        targetCornerCoordinates[2] = targetImageRectangle.getWidth() - 1 - padding;
        targetCornerCoordinates[3] = padding;
        targetCornerCoordinates[4] = targetImageRectangle.getWidth() - 1 - padding;
        targetCornerCoordinates[5] = targetImageRectangle.getHeight() - 1 - padding;
        targetCornerCoordinates[6] = padding;
        targetCornerCoordinates[7] = targetImageRectangle.getHeight() - 1 - padding;
        return targetCornerCoordinates;
    }

    /**
     * Creates the document model.
     * Detected document parameter is used to process the document and extract information from the document.
     * <p>
     * For extracting document informations without metadata (texts, labels, properties, text models, authenticity...) on wild images use
     * {@link #detectTextPatchesForWildImage(DocumentMetadata, RawImage)} and {@link #detectCornersForUnstructuredPage(DocumentModel)}.
     *
     * @param documentProbeImage input image from which document will be extracted
     * @param detectedDocument   information about document in the image
     */
    public DocumentModel createDocumentModel(RawImage documentProbeImage, DetectedDocument detectedDocument) {
        if (documentProbeImage == null) {
            throw new IllegalArgumentException("'documentProbeImage' must not be null");
        }

        if (detectedDocument == null) {
            throw new IllegalArgumentException("'detectedDocument' must not be null");
        }

        // model stays null until preparation succeeds, so the catch blocks free only a handle that
        // exists.
        Pointer model = null;
        try {
            var modelReference = new PointerByReference();
            samDocumentLibraryAdapter.samPrepareDocumentModel(modelReference, DEFAULT_DOCUMENT_WIDTH, 0);
            model = modelReference.getValue();

            SamColorImage documentSamColorImage = RawImageConverter.convertToSamColorImage(documentProbeImage);
            int[] detectedDocumentCornerPoints = CornerCoordinatesConverter.convertToCoordinates(detectedDocument.getCardCorners().getCornerPointList());
            // Places the probe image into the model together with the detected corners and
            // document ratio. Structured operations on the model work from this placement.
            samDocumentLibraryAdapter.samSetDocumentImage(model, documentSamColorImage, detectedDocumentCornerPoints, detectedDocument.getDocumentRatio());
        } catch (SamJnaWrapperException e) {
            // Each failure path frees the native model before rethrowing, so a failed creation
            // leaks no handle. On success the handle is owned by the returned DocumentModel.
            if (model != null) {
                samDocumentLibraryAdapter.samFinalizeDocumentModel(model);
            }

            throw new SamException(e);
        } catch (Exception e) {
            if (model != null) {
                samDocumentLibraryAdapter.samFinalizeDocumentModel(model);
            }

            throw e;
        }

        // The DocumentModel keeps the handle, the probe image, the detection and this instance.
        // The caller must later pass it to finalizeDocumentModel.
        return DefaultDocumentModel.of(model, documentProbeImage, detectedDocument, this);
    }

    /**
     * Sets the document metadata to document model.
     *
     * @param documentModel      document model
     * @param documentMetadata   metadata about document (texts, labels, authenticity models...)
     * @param documentCornerPoints detected four document corners
     * @param documentRatio      ratio between the width and height of the system card
     */
    public void setDocumentMetadata(
            @NotNull DocumentModel documentModel,
            @NotNull DocumentMetadata documentMetadata,
            @NotNull List<Point> documentCornerPoints,
            double documentRatio
    ) {
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        if (documentMetadata == null) {
            throw new IllegalArgumentException("'documentMetadata' must not be null");
        }

        if (documentCornerPoints == null) {
            throw new IllegalArgumentException("'documentCornerPoints' must not be null");
        }

        if (documentCornerPoints.size() != 4) {
            throw new IllegalArgumentException("'documentCornerPoints' must contain 4 points.");
        }

        if (documentRatio <= 0.0) {
            throw new IllegalArgumentException("'documentRatio' must be greater than 0.0");
        }

        try {
            var model = documentModel.getModel();
            SamColorImage documentSamColorImage = RawImageConverter.convertToSamColorImage(documentModel.getImage());
            int[] documentCornerCoordinates = CornerCoordinatesConverter.convertToCoordinates(documentCornerPoints);

            // The image is placed again with the given corners and ratio, which can differ from
            // the detection used at creation, before the metadata is applied.
            samDocumentLibraryAdapter.samSetDocumentImage(model, documentSamColorImage, documentCornerCoordinates, documentRatio);
            setDocumentMetadata(model, documentMetadata);
            // The cast requires a DefaultDocumentModel, and any other implementation throws
            // ClassCastException. The stored metadata is what getTextBoxImage and getLabelBoxImage
            // later check indices against.
            DefaultDocumentModel defaultDocumentModel = (DefaultDocumentModel) documentModel;
            defaultDocumentModel.setMetadata(documentMetadata);
            defaultDocumentModel.setCornerPoints(documentCornerPoints);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Free the resources reserved by the document model.
     *
     * @param documentModel document model
     */
    public void finalizeDocumentModel(DocumentModel documentModel) {
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        try {
            // Frees the native model. Calling it twice, or using the model afterwards, passes a
            // freed handle to the library.
            samDocumentLibraryAdapter.samFinalizeDocumentModel(documentModel.getModel());
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    public RawImage getTextBoxImage(@NotNull DocumentModel documentModel, int textBoxIndex) {
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        if (textBoxIndex < 0) {
            throw new IllegalArgumentException("'textBoxIndex' must be not be lower than 0");
        }

        // Reads the metadata stored by setDocumentMetadata, so a model without metadata cannot be
        // used here.
        if (textBoxIndex >= documentModel.getMetadata().getTexts().size()) {
            throw new IllegalArgumentException("'textBoxIndex' must be lower than document metadata texts size");
        }

        try {
            var model = documentModel.getModel();
            SamColorImage targetSamColorImage = new SamColorImage();

            // First call with no pixel buffer, which reports only the box image's width and
            // height.
            samDocumentLibraryAdapter.samGetDocumentTextBoxImage(model, textBoxIndex, -1.0, 0, targetSamColorImage);

            // Four bytes per pixel. The long cast keeps width * height * 4 from overflowing int
            // before the second call fills the buffer.
            targetSamColorImage.imageArray = new Memory((long) targetSamColorImage.width * targetSamColorImage.height * 4); // *4 because of RGBA image
            samDocumentLibraryAdapter.samGetDocumentTextBoxImage(model, textBoxIndex, -1.0, 0, targetSamColorImage);

            return SamColorImageConverter.convertToRawImage(targetSamColorImage);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Same two-call pattern as getTextBoxImage, bounded by the metadata's label count instead of
     * its text count.
     */
    public RawImage getLabelBoxImage(@NotNull DocumentModel documentModel, int labelIndex) {
        if (documentModel == null) {
            throw new IllegalArgumentException("'documentModel' must not be null");
        }

        if (labelIndex < 0) {
            throw new IllegalArgumentException("'labelIndex' must be not be lower than 0");
        }

        if (labelIndex >= documentModel.getMetadata().getLabels().size()) {
            throw new IllegalArgumentException("'labelIndex' must be lower than document metadata labels size");
        }

        try {
            var model = documentModel.getModel();
            SamColorImage targetSamColorImage = new SamColorImage();

            samDocumentLibraryAdapter.samGetDocumentLabelImage(model, labelIndex, -1.0, 0, targetSamColorImage);

            targetSamColorImage.imageArray = new Memory((long) targetSamColorImage.width * targetSamColorImage.height * 4); // *4 because of RGBA image
            samDocumentLibraryAdapter.samGetDocumentLabelImage(model, labelIndex, -1.0, 0, targetSamColorImage);

            return SamColorImageConverter.convertToRawImage(targetSamColorImage);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Model-based label check. It re-validates the index and wraps adapter failures itself, then
     * writes the score into the caller's reference.
     */
    private void getDocumentImageLabelAuthenticityWithModel(Pointer model, IntByReference score, int labelIndex) {
        if (labelIndex < 0) {
            throw new IllegalArgumentException("'labelIndex' must not be lower than 0");
        }

        try {
            samDocumentLibraryAdapter.samGetDocumentLabelAuthenticityWithModel(model, labelIndex, 0, score);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * text patches are detected on the image. Tries to match each patch to each text patch class, then
     * it assigns the best matching class to the text patch on document model. If text patch was matched, it extracts
     * the text from image to patch.
     *
     * @param documentMetadata  document metadata
     * @param documentWildImage image with document
     * @return document model
     */
    public DocumentModel detectTextPatchesForWildImage(@NotNull DocumentMetadata documentMetadata, @NotNull RawImage documentWildImage) {
        // Builds an unstructured model 1500 wide from the wild image and its metadata. Patches are
        // then detected and classified on it.
        DocumentModel unstructuredDocumentModel = createUnstructuredDocumentModel(documentMetadata, documentWildImage, DEFAULT_PATCH_DETECTION_WILD_DOCUMENT_WIDTH);
        var model = unstructuredDocumentModel.getModel();

        try {
            TextPatchesDetector textPatchesDetector = documentMetadata.getDocumentTextPatchesDetector();
            // Patch detection must run before class assignment, because the classifier works on
            // the patches found here.
            samDocumentLibraryAdapter.samDetectTextPatches(model, 0, textPatchesDetector.toByteReference());

            TextPatchClassifier textPatchClassifier = documentMetadata.getDocumentTextPatchClassifier();
            FeatureModel featureModel = documentMetadata.getDocumentFeatureModel();
            SequencerModel sequencerModel = documentMetadata.getDocumentSequencerModel();
            // Assigns classes using the classifier and the document-level feature and sequencer
            // models from the metadata.
            samDocumentLibraryAdapter.samAssignTextPatchClasses(model, 0,
                    textPatchClassifier.toByteReference(),
                    featureModel.toByteReference(),
                    sequencerModel.toByteReference());

            return unstructuredDocumentModel;
        } catch (SamJnaWrapperException e) {
            // On an adapter failure the new model is freed before rethrowing, so no handle escapes
            // without an owner.
            samDocumentLibraryAdapter.samFinalizeDocumentModel(unstructuredDocumentModel.getModel());
            throw new SamException(e);
        }
    }

    /**
     * It tries to rotate image with document so it is in the correct orientation. It can help to do OCR or other image processing functions on rotated image.
     */
    public void adjustWildImageRotation(@NotNull DocumentModel unstructuredDocumentModel) {
        // Rotates the image inside the native model using its text patches. It expects a model on
        // which detectTextPatchesForWildImage has already run.
        var model = unstructuredDocumentModel.getModel();

        try {
            samDocumentLibraryAdapter.samUnrotateDocumentImageWithTextPatches(model);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Computes the visible-area ratio from image dimensions and four corners alone, without a
     * model.
     */
    public Double getVisibleDocumentAreaRatio(
            int imageWidth,
            int imageHeight,
            @NotNull List<Point> documentCornerPoints
    ) {
        if (documentCornerPoints == null) {
            throw new IllegalArgumentException("'documentCornerPoints' must not be null");
        }

        if (documentCornerPoints.size() != 4) {
            throw new IllegalArgumentException("'documentCornerPoints' must contain 4 points.");
        }

        try {
            var documentCornerCoordinates = CornerCoordinatesConverter.convertToCoordinates(documentCornerPoints);
            DoubleByReference visibleArea = new DoubleByReference();
            samDocumentLibraryAdapter.samGetVisibleDocumentArea(imageWidth, imageHeight, documentCornerCoordinates, visibleArea);

            return visibleArea.getValue();
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Method returns ratio of the document area visible in the image to the total document area. Out of bounds document area is given negative weight.
     *
     * @return number <-Infinity, 1> ratio of the document area visible in the image to the total document area
     */
    public Double getVisibleDocumentAreaRatio(
            @NotNull DocumentModel documentModel,
            @NotNull List<Point> documentCornerPoints
    ) {
        // Uses the model's normalized image size rather than the original image size, because the
        // library may have resized the input.
        var imageDimensions = getDocumentImageDimensions(documentModel);
        return getVisibleDocumentAreaRatio(imageDimensions.getWidth(), imageDimensions.getHeight(), documentCornerPoints);
    }

    /**
     * Sets metadata of unstructured document. If document has text fields and models set they are used in sorting the text patches for rows on unstructured document.
     *
     * @param unstructuredDocumentModel document model
     */
    public void setWildDocumentMetadata(@NotNull DocumentModel unstructuredDocumentModel) {
        // Applies only the text models and text boxes from the metadata stored on an unstructured
        // model, under the same both-lists-non-empty rule as for structured models.
        var model = unstructuredDocumentModel.getModel();
        var documentMetadata = unstructuredDocumentModel.getMetadata();

        try {
            if (documentMetadata.getFeatureModels().size() > 0 && documentMetadata.getSequencerModels().size() > 0) {
                setDocumentTextModels(model, documentMetadata.getFeatureModels(), documentMetadata.getSequencerModels());
            }

            if (documentMetadata.getTexts().size() > 0) {
                setDocumentTextBoxes(model, documentMetadata.getTexts());
            }
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Detects corners of unstructured document using text patches of unstructured document model.
     *
     * @param unstructuredDocumentModel document model
     * @return corners
     */
    public CardCorners detectCornersForUnstructuredPage(@NotNull DocumentModel unstructuredDocumentModel) {
        // Reads four corners and a confidence derived from the model's text patches. The
        // confidence is divided by 1000, so 780 becomes 0.78, and the aspect ratio is not
        // returned.
        var model = unstructuredDocumentModel.getModel();

        try {
            int[] cornerCoordinates = new int[8];
            DoubleByReference documentAspectRatio = new DoubleByReference();
            IntByReference confidence = new IntByReference();

            samDocumentLibraryAdapter.samGetCornerPointsWithTextPatches(model, 0, cornerCoordinates, confidence, documentAspectRatio);

            List<Point> cornerPoints = CornerCoordinatesConverter.convertToPoints(cornerCoordinates);
            double normalizedConfidence = confidence.getValue() / 1000d;
            return CardCorners.of(cornerPoints, normalizedConfidence);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Gets normalized document image dimensions. Sam may adjust the size of the input.
     */
    public ImageSize getDocumentImageDimensions(@NotNull DocumentModel documentModel) {
        // Passes an empty struct with no pixel buffer and reads back only width and height, so no
        // image memory is allocated.
        var model = documentModel.getModel();
        try {
            SamColorImage samColorImage = createEmptySamColorImage();

            samDocumentLibraryAdapter.samGetDocumentNormalizedImage(model, 0, 0, samColorImage);

            return ImageSize.of(samColorImage.width, samColorImage.height);
        } catch (SamJnaWrapperException e) {
            throw new SamException(e);
        }
    }

    /**
     * Prepares a model with the unstructured option and the given width, then sets the wild image
     * as its reference image.
     */
    private DefaultDocumentModel createUnstructuredDocumentModel(
            @NotNull DocumentMetadata documentMetadata,
            @NotNull RawImage documentWildImage,
            int targetImageWidth
    ) {
        Pointer modelPointer = null;
        try {
            var modelReference = new PointerByReference();
            samDocumentLibraryAdapter.samPrepareDocumentModel(modelReference, targetImageWidth, SAM_OPTION_DOCUMENT_UNSTRUCTURED);
            modelPointer = modelReference.getValue();

            SamColorImage documentSamColorImage = RawImageConverter.convertToSamColorImage(documentWildImage);
            // Unlike the structured path, this sets a reference image rather than a document image
            // with corners.
            samDocumentLibraryAdapter.samSetDocumentReferenceImage(modelPointer, documentSamColorImage);
        } catch (SamJnaWrapperException e) {
            // Both catch blocks free the handle before rethrowing, matching createDocumentModel's
            // cleanup.
            if (modelPointer != null) {
                samDocumentLibraryAdapter.samFinalizeDocumentModel(modelPointer);
            }

            throw new SamException(e);
        } catch (Exception e) {
            if (modelPointer != null) {
                samDocumentLibraryAdapter.samFinalizeDocumentModel(modelPointer);
            }

            throw e;
        }

        // The detected document is null for unstructured models. Metadata is stored so that later
        // calls such as setWildDocumentMetadata can read it from the model.
        var documentModel = DefaultDocumentModel.of(modelPointer, documentWildImage, null, this);
        documentModel.setMetadata(documentMetadata);

        return documentModel;
    }

    /**
     * Zero size and null pixel buffer signal a size-only query, as in the first call of the
     * two-call image reads.
     */
    private SamColorImage createEmptySamColorImage() {
        SamColorImage samColorImage = new SamColorImage();
        samColorImage.width = 0;
        samColorImage.height = 0;
        samColorImage.imageArray = null;
        return samColorImage;
    }
}
