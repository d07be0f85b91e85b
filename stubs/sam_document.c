/*
 * STAND-IN for the native library "sam": the document model, its metadata, templates, find and
 * matching. Written from the connector's calls; see README.md.
 */
#include <math.h>
#include <string.h>

#include "sam.h"

#define THUMBNAIL 16
#define ALIGNMENT_IMAGE_WIDTH 320
#define TEMPLATE_KIND_MATCHING 'M'
#define TEMPLATE_KIND_ALIGNMENT 'A'

/* A matching context keeps the thumbnail of the probe's normalized image. */
typedef struct {
    unsigned char thumbnail[THUMBNAIL * THUMBNAIL];
} MatchingContext;

static char *copy_string(const char *value)
{
    return value != NULL ? strdup(value) : NULL;
}

static void free_fields(Field *fields, int count)
{
    for (int i = 0; i < count; i++) {
        free(fields[i].value);
    }
    free(fields);
}

static void free_feature_models(Model *model)
{
    for (int i = 0; i < model->featureModelsCount; i++) {
        free(model->featureModels[i]);
    }
    free(model->featureModels);
    model->featureModels = NULL;
    model->featureModelsCount = 0;
}

SAM_API int samPrepareDocumentModel(Model **model, int documentWidth, int options)
{
    if (model == NULL || documentWidth < 1) {
        RETURN(SAM_BAD_PARAMETER);
    }
    Model *created = calloc(1, sizeof(Model));
    if (created == NULL) {
        RETURN(SAM_MEMORY);
    }
    created->documentWidth = documentWidth;
    created->unstructured = (options & 0x01) != 0;
    *model = created;
    RETURN(SAM_OK);
}

SAM_API int samFinalizeDocumentModel(Model *model)
{
    if (model == NULL) {
        RETURN(SAM_BAD_PARAMETER);
    }
    image_free(&model->normalized);
    free(model->identifier);
    free(model->properties);
    free_feature_models(model);
    free_fields(model->texts, model->textsCount);
    free_fields(model->labels, model->labelsCount);
    free(model->authenticityModels);
    free_patches(model);
    free(model->patchFeatureModel);
    free(model);
    RETURN(SAM_OK);
}

/* The corner quadrilateral, warped to documentWidth x round(documentWidth / aspectRatio). */
SAM_API int samSetDocumentImage(Model *model, SamColorImage *documentImage, const int *cornerPoints, double aspectRatio)
{
    int status = image_check(documentImage);
    if (status == SAM_OK && (model == NULL || cornerPoints == NULL || !(aspectRatio > 0))) {
        status = SAM_BAD_PARAMETER;
    }
    if (status != SAM_OK) {
        RETURN(status);
    }
    Image normalized;
    int height = (int) fmax(lround(model->documentWidth / aspectRatio), 1);
    if (image_alloc(&normalized, model->documentWidth, height) != SAM_OK) {
        RETURN(SAM_MEMORY);
    }
    int outCorners[8] = { 0, 0, normalized.width - 1, 0, normalized.width - 1, height - 1, 0, height - 1 };
    Image source = view(documentImage);
    warp(&source, cornerPoints, &normalized, outCorners, 1, 0xFF000000u);
    image_free(&model->normalized);
    model->normalized = normalized;
    RETURN(SAM_OK);
}

/* The whole image, resized to documentWidth wide, keeping its shape. */
SAM_API int samSetDocumentReferenceImage(Model *model, SamColorImage *documentImage)
{
    int status = image_check(documentImage);
    if (status == SAM_OK && model == NULL) {
        status = SAM_BAD_PARAMETER;
    }
    if (status != SAM_OK) {
        RETURN(status);
    }
    Image normalized;
    int height = (int) fmax(lround((double) model->documentWidth * documentImage->height / documentImage->width), 1);
    if (image_alloc(&normalized, model->documentWidth, height) != SAM_OK) {
        RETURN(SAM_MEMORY);
    }
    resize_nearest(documentImage->imageArray, documentImage->width, documentImage->height, normalized.pixels, normalized.width, height);
    image_free(&model->normalized);
    model->normalized = normalized;
    RETURN(SAM_OK);
}

SAM_API int samSetDocumentProperties(Model *model, const char *documentIdentifier, const char *propertiesString)
{
    if (model == NULL) {
        RETURN(SAM_BAD_PARAMETER);
    }
    free(model->identifier);
    free(model->properties);
    model->identifier = copy_string(documentIdentifier);
    model->properties = copy_string(propertiesString);
    RETURN(SAM_OK);
}

/* Feature models (glyph sets) are copied; sequencer models need only be there. */
SAM_API int samSetDocumentTextModels(Model *model, unsigned char **featureModels, int featureModelsCount, unsigned char **sequencerModels, int sequencerModelsCount)
{
    if (model == NULL || featureModels == NULL || sequencerModels == NULL || featureModelsCount < 0 || sequencerModelsCount < 0) {
        RETURN(SAM_BAD_PARAMETER);
    }
    for (int i = 0; i < sequencerModelsCount; i++) {
        if (sequencerModels[i] == NULL) {
            RETURN(SAM_BAD_PARAMETER);
        }
    }
    unsigned char **copies = calloc((size_t) featureModelsCount + 1, sizeof(unsigned char *));
    if (copies == NULL) {
        RETURN(SAM_MEMORY);
    }
    for (int i = 0; i < featureModelsCount; i++) {
        copies[i] = featureModels[i] != NULL ? glyph_set_copy(featureModels[i]) : NULL;
        if (copies[i] == NULL) {
            for (int j = 0; j < i; j++) {
                free(copies[j]);
            }
            free(copies);
            RETURN(featureModels[i] == NULL ? SAM_BAD_PARAMETER : SAM_INVALID_DATA);
        }
    }
    free_feature_models(model);
    model->featureModels = copies;
    model->featureModelsCount = featureModelsCount;
    RETURN(SAM_OK);
}

/* Copies count boxes (4 ints each) with their scales and feature model indices. */
static int set_fields(Field **fields, int *fieldsCount, const int *boxes, int count, const double *scales, const int *featureModelIndices)
{
    if (count < 0 || (count > 0 && (boxes == NULL || scales == NULL || featureModelIndices == NULL))) {
        return SAM_BAD_PARAMETER;
    }
    Field *created = calloc((size_t) count + 1, sizeof(Field));
    if (created == NULL) {
        return SAM_MEMORY;
    }
    for (int i = 0; i < count; i++) {
        Box box = { boxes[4 * i], boxes[4 * i + 1], boxes[4 * i + 2], boxes[4 * i + 3] };
        created[i].box = box;
        created[i].scale = scales[i];
        created[i].featureModelIndex = featureModelIndices[i];
        created[i].authenticityModelIndex = -1;
    }
    free_fields(*fields, *fieldsCount);
    *fields = created;
    *fieldsCount = count;
    return SAM_OK;
}

SAM_API int samSetDocumentTextBoxes(Model *model, const int *textBoxes, int textBoxesCount, const double *textScales, const int *textMaxRows,
                                    const int *textFeatureModelIndices, const int *textSequencerModelIndices, char **textProperties)
{
    if (model == NULL || (textBoxesCount > 0 && textMaxRows == NULL)) {
        RETURN(SAM_BAD_PARAMETER);
    }
    int status = set_fields(&model->texts, &model->textsCount, textBoxes, textBoxesCount, textScales, textFeatureModelIndices);
    for (int i = 0; status == SAM_OK && i < textBoxesCount; i++) {
        model->texts[i].maxRows = textMaxRows[i];
    }
    RETURN(status);
}

SAM_API int samSetDocumentLabels(Model *model, const int *labelBoxes, int labelsCount, char **labelValues, const double *labelScales,
                                 const int *labelTextFeatureModelIndices, const int *labelTextSequencerModelIndices, char **labelProperties)
{
    if (model == NULL || (labelsCount > 0 && labelValues == NULL)) {
        RETURN(SAM_BAD_PARAMETER);
    }
    int status = set_fields(&model->labels, &model->labelsCount, labelBoxes, labelsCount, labelScales, labelTextFeatureModelIndices);
    for (int i = 0; status == SAM_OK && i < labelsCount; i++) {
        model->labels[i].value = copy_string(labelValues[i]);
    }
    RETURN(status);
}

/* A template blob of the given kind, else INVALID_DATA. */
static int check_template(const unsigned char *blob, char kind)
{
    if (blob == NULL) {
        return SAM_BAD_PARAMETER;
    }
    return memcmp(blob, "SAMT", 4) == 0 && blob[4] == (unsigned char) kind ? SAM_OK : SAM_INVALID_DATA;
}

SAM_API int samSetDocumentAlignmentTemplate(Model *model, const unsigned char *alignmentTemplate)
{
    int status = model == NULL ? SAM_BAD_PARAMETER : check_template(alignmentTemplate, TEMPLATE_KIND_ALIGNMENT);
    if (status == SAM_OK) {
        memcpy(model->alignmentTemplate, alignmentTemplate, TEMPLATE_SIZE);
        model->hasAlignmentTemplate = 1;
    }
    RETURN(status);
}

SAM_API int samSetDocumentMatchingTemplate(Model *model, const unsigned char *matchingTemplate)
{
    int status = model == NULL ? SAM_BAD_PARAMETER : check_template(matchingTemplate, TEMPLATE_KIND_MATCHING);
    if (status == SAM_OK) {
        memcpy(model->matchingTemplate, matchingTemplate, TEMPLATE_SIZE);
    }
    RETURN(status);
}

/* The aspect ratio (width / height) that an alignment template was made with. */
SAM_API int samGetAlignmentTemplateAspectRatio(const unsigned char *alignmentTemplate, double *aspectRatio)
{
    int status = aspectRatio == NULL ? SAM_BAD_PARAMETER : check_template(alignmentTemplate, TEMPLATE_KIND_ALIGNMENT);
    if (status == SAM_OK) {
        memcpy(aspectRatio, alignmentTemplate + 8, sizeof(double));
    }
    RETURN(status);
}

/* Authenticity models are 3 bytes, the expected mean R, G, B; ids link them to texts and labels (-1: none). */
SAM_API int samSetDocumentAuthenticityModels(Model *model, unsigned char **authenticityModels, int authenticityModelsCount,
                                             const int *textAuthenticityModelIDs, const int *labelAuthenticityModelIDs)
{
    if (model == NULL || authenticityModels == NULL || authenticityModelsCount < 0
        || (model->textsCount > 0 && textAuthenticityModelIDs == NULL) || (model->labelsCount > 0 && labelAuthenticityModelIDs == NULL)) {
        RETURN(SAM_BAD_PARAMETER);
    }
    for (int i = 0; i < model->textsCount + model->labelsCount; i++) {
        int id = i < model->textsCount ? textAuthenticityModelIDs[i] : labelAuthenticityModelIDs[i - model->textsCount];
        if (id < -1 || id >= authenticityModelsCount) {
            RETURN(SAM_BAD_PARAMETER);
        }
    }
    unsigned char (*copies)[AUTHENTICITY_MODEL_SIZE] = calloc((size_t) authenticityModelsCount + 1, AUTHENTICITY_MODEL_SIZE);
    if (copies == NULL) {
        RETURN(SAM_MEMORY);
    }
    for (int i = 0; i < authenticityModelsCount; i++) {
        if (authenticityModels[i] == NULL) {
            free(copies);
            RETURN(SAM_BAD_PARAMETER);
        }
        memcpy(copies[i], authenticityModels[i], AUTHENTICITY_MODEL_SIZE);
    }
    free(model->authenticityModels);
    model->authenticityModels = copies;
    model->authenticityModelsCount = authenticityModelsCount;
    for (int i = 0; i < model->textsCount; i++) {
        model->texts[i].authenticityModelIndex = textAuthenticityModelIDs[i];
    }
    for (int i = 0; i < model->labelsCount; i++) {
        model->labels[i].authenticityModelIndex = labelAuthenticityModelIDs[i];
    }
    RETURN(SAM_OK);
}

Box clip_box(const Image *image, Box box)
{
    int x0 = box.x < 0 ? 0 : box.x, y0 = box.y < 0 ? 0 : box.y;
    int x1 = box.x + box.width > image->width ? image->width : box.x + box.width;
    int y1 = box.y + box.height > image->height ? image->height : box.y + box.height;
    Box clipped = { x0, y0, x1 > x0 ? x1 - x0 : 0, y1 > y0 ? y1 - y0 : 0 };
    return clipped;
}

void mean_color(const Image *image, Box box, double color[3])
{
    Box area = clip_box(image, box);
    double sum[3] = { 0, 0, 0 };
    for (int y = area.y; y < area.y + area.height; y++) {
        for (int x = area.x; x < area.x + area.width; x++) {
            for (int c = 0; c < 3; c++) {
                sum[c] += image->pixels[((size_t) y * image->width + x) * 4 + c];
            }
        }
    }
    double count = fmax((double) area.width * area.height, 1);
    for (int c = 0; c < 3; c++) {
        color[c] = sum[c] / count;
    }
}

/* 16 x 16 cells, each the mean luma of its part of the image. */
static void thumbnail(const Image *image, unsigned char out[THUMBNAIL * THUMBNAIL])
{
    for (int cy = 0; cy < THUMBNAIL; cy++) {
        int y0 = cy * image->height / THUMBNAIL, y1 = (cy + 1) * image->height / THUMBNAIL;
        y1 = y1 > y0 ? y1 : y0 + 1;
        for (int cx = 0; cx < THUMBNAIL; cx++) {
            int x0 = cx * image->width / THUMBNAIL, x1 = (cx + 1) * image->width / THUMBNAIL;
            x1 = x1 > x0 ? x1 : x0 + 1;
            long sum = 0, count = 0;
            for (int y = y0; y < y1 && y < image->height; y++) {
                for (int x = x0; x < x1 && x < image->width; x++) {
                    sum += luma(image->pixels + ((size_t) y * image->width + x) * 4);
                    count++;
                }
            }
            out[cy * THUMBNAIL + cx] = (unsigned char) (count > 0 ? sum / count : 0);
        }
    }
}

/* 1000 - mean |difference| * 1000 / 255 of thumbnail a, turned clockwise by turns * 90 degrees, and b. */
static int similarity(const unsigned char *a, const unsigned char *b, int turns)
{
    long sum = 0;
    for (int y = 0; y < THUMBNAIL; y++) {
        for (int x = 0; x < THUMBNAIL; x++) {
            int sx = x, sy = y;
            for (int t = 0; t < turns; t++) {
                int previous = sx;
                sx = sy;
                sy = THUMBNAIL - 1 - previous;
            }
            sum += abs(a[sy * THUMBNAIL + sx] - b[y * THUMBNAIL + x]);
        }
    }
    return (int) (1000 - sum * 1000 / (THUMBNAIL * THUMBNAIL * 255));
}

/* The best similarity over the turns that do not exceed maxRotation degrees. */
static int best_similarity(const unsigned char *a, const unsigned char *b, int maxRotation, int *bestTurns)
{
    int best = -1;
    for (int turns = 0; turns < 4 && turns * 90 <= maxRotation; turns++) {
        int value = similarity(a, b, turns);
        if (value > best) {
            best = value;
            if (bestTurns != NULL) {
                *bestTurns = turns;
            }
        }
    }
    return best;
}

static int create_template(Model *model, char kind, int maxTemplateSize, unsigned char *out, int *size)
{
    if (model == NULL || out == NULL || size == NULL) {
        return SAM_BAD_PARAMETER;
    }
    if (model->normalized.pixels == NULL) {
        return SAM_MISSING_DATA;
    }
    if (maxTemplateSize < TEMPLATE_SIZE) {
        return SAM_MEMORY;
    }
    Box whole = { 0, 0, model->normalized.width, model->normalized.height };
    double color[3];
    mean_color(&model->normalized, whole, color);
    double ratio = (double) model->normalized.width / model->normalized.height;
    memcpy(out, "SAMT", 4);
    out[4] = (unsigned char) kind;
    for (int c = 0; c < 3; c++) {
        out[5 + c] = (unsigned char) lround(color[c]);
    }
    memcpy(out + 8, &ratio, sizeof(double));
    thumbnail(&model->normalized, out + 16);
    *size = TEMPLATE_SIZE;
    return SAM_OK;
}

SAM_API int samCreateDocumentMatchingTemplate(Model *model, const char *documentIdentifier, int options, int maxTemplateSize, unsigned char *matchingTemplate, int *matchingTemplateSize)
{
    RETURN(create_template(model, TEMPLATE_KIND_MATCHING, maxTemplateSize, matchingTemplate, matchingTemplateSize));
}

SAM_API int samCreateDocumentAlignmentTemplate(Model *model, const char *documentIdentifier, int options, int maxTemplateSize, unsigned char *alignmentTemplate, int *alignmentTemplateSize)
{
    RETURN(create_template(model, TEMPLATE_KIND_ALIGNMENT, maxTemplateSize, alignmentTemplate, alignmentTemplateSize));
}

SAM_API int samPrepareMatchingC(Model *model, int options, MatchingContext **matchingContext)
{
    if (model == NULL || matchingContext == NULL) {
        RETURN(SAM_BAD_PARAMETER);
    }
    if (model->normalized.pixels == NULL) {
        RETURN(SAM_MISSING_DATA);
    }
    MatchingContext *context = malloc(sizeof(MatchingContext));
    if (context == NULL) {
        RETURN(SAM_MEMORY);
    }
    thumbnail(&model->normalized, context->thumbnail);
    *matchingContext = context;
    RETURN(SAM_OK);
}

SAM_API int samFinalizeMatching(MatchingContext *matchingContext)
{
    if (matchingContext == NULL) {
        RETURN(SAM_BAD_PARAMETER);
    }
    free(matchingContext);
    RETURN(SAM_OK);
}

static int check_templates(unsigned char **templates, int count, char kind)
{
    if (templates == NULL || count < 0) {
        return SAM_BAD_PARAMETER;
    }
    for (int i = 0; i < count; i++) {
        int status = check_template(templates[i], kind);
        if (status != SAM_OK) {
            return status;
        }
    }
    return SAM_OK;
}

/* All gallery templates by similarity, best first, into the first candidatesCount slots; -1 after them. */
SAM_API int samFind(MatchingContext *context, unsigned char **galleryTemplates, int galleryTemplatesCount, int maxRotation, int options,
                    int *bestRecordID, int *score, int candidatesCount)
{
    int status = check_templates(galleryTemplates, galleryTemplatesCount, TEMPLATE_KIND_MATCHING);
    if (status == SAM_OK && (context == NULL || candidatesCount < 0 || (candidatesCount > 0 && (bestRecordID == NULL || score == NULL)))) {
        status = SAM_BAD_PARAMETER;
    }
    int *scores = status == SAM_OK ? malloc(sizeof(int) * ((size_t) galleryTemplatesCount + 1)) : NULL;
    if (status == SAM_OK && scores == NULL) {
        status = SAM_MEMORY;
    }
    if (status != SAM_OK) {
        RETURN(status);
    }
    for (int i = 0; i < galleryTemplatesCount; i++) {
        scores[i] = best_similarity(context->thumbnail, galleryTemplates[i] + 16, maxRotation, NULL);
    }
    for (int slot = 0; slot < candidatesCount; slot++) {
        int best = -1;
        for (int i = 0; i < galleryTemplatesCount; i++) {
            if (scores[i] >= 0 && (best < 0 || scores[i] > scores[best])) {
                best = i;
            }
        }
        bestRecordID[slot] = best;
        score[slot] = best >= 0 ? scores[best] : 0;
        if (best >= 0) {
            scores[best] = -1;
        }
    }
    free(scores);
    RETURN(SAM_OK);
}

/* Four scores a template, for the probe turned by 0, 90, 180 and 270 degrees, each similarity * 2.5. */
SAM_API int samGetDocumentMatchingScores(MatchingContext *context, unsigned char **matchingTemplates, int templatesCount, int options, int *matchingScores)
{
    int status = check_templates(matchingTemplates, templatesCount, TEMPLATE_KIND_MATCHING);
    if (status == SAM_OK && (context == NULL || matchingScores == NULL)) {
        status = SAM_BAD_PARAMETER;
    }
    for (int i = 0; status == SAM_OK && i < templatesCount; i++) {
        for (int turns = 0; turns < 4; turns++) {
            matchingScores[4 * i + turns] = similarity(context->thumbnail, matchingTemplates[i] + 16, turns) * 5 / 2;
        }
    }
    RETURN(status);
}

static int alignment_image(const Model *model, Image *image)
{
    int height = (int) fmax(lround((double) ALIGNMENT_IMAGE_WIDTH * model->normalized.height / model->normalized.width), 1);
    if (image_alloc(image, ALIGNMENT_IMAGE_WIDTH, height) != SAM_OK) {
        return SAM_MEMORY;
    }
    resize_nearest(model->normalized.pixels, model->normalized.width, model->normalized.height, image->pixels, image->width, height);
    return SAM_OK;
}

SAM_API int samGetDocumentAlignmentImage(Model *model, SamColorImage *alignmentImage)
{
    if (model == NULL) {
        RETURN(SAM_BAD_PARAMETER);
    }
    if (model->normalized.pixels == NULL) {
        RETURN(SAM_MISSING_DATA);
    }
    Image image;
    int status = alignment_image(model, &image);
    if (status == SAM_OK) {
        status = two_call_output(&image, alignmentImage);
        image_free(&image);
    }
    RETURN(status);
}

/* The 16 x 16 thumbnail as a grey RGBA image. */
SAM_API int samGetDocumentMatchingImage(Model *model, SamColorImage *matchingImage)
{
    if (model == NULL) {
        RETURN(SAM_BAD_PARAMETER);
    }
    if (model->normalized.pixels == NULL) {
        RETURN(SAM_MISSING_DATA);
    }
    unsigned char cells[THUMBNAIL * THUMBNAIL], pixels[THUMBNAIL * THUMBNAIL * 4];
    thumbnail(&model->normalized, cells);
    for (int i = 0; i < THUMBNAIL * THUMBNAIL; i++) {
        pixels[4 * i] = pixels[4 * i + 1] = pixels[4 * i + 2] = cells[i];
        pixels[4 * i + 3] = 255;
    }
    Image image = { THUMBNAIL, THUMBNAIL, pixels };
    RETURN(two_call_output(&image, matchingImage));
}

/*
 * best: the alignment template most similar to the alignment image; similarity: that of the probe
 * to matchingTemplates[best]; corners: the alignment image's own corners, top-left first as the
 * winning turn puts the document's top-left; rotation in degrees.
 */
SAM_API int samMatchDocument(SamColorImage *documentAlignmentImage, MatchingContext *probe, unsigned char **alignmentTemplates, unsigned char **matchingTemplates,
                             int templatesCount, int maxRotation, int options, int *alignmentConfidence, int *bestTemplateID, int *similarityScore,
                             int *rotation, int *cornerCoordinates)
{
    int status = image_check(documentAlignmentImage);
    if (status == SAM_OK) {
        status = check_templates(alignmentTemplates, templatesCount, TEMPLATE_KIND_ALIGNMENT);
    }
    if (status == SAM_OK) {
        status = check_templates(matchingTemplates, templatesCount, TEMPLATE_KIND_MATCHING);
    }
    if (status == SAM_OK && (probe == NULL || templatesCount < 1 || alignmentConfidence == NULL || bestTemplateID == NULL || similarityScore == NULL
                             || rotation == NULL || cornerCoordinates == NULL)) {
        status = SAM_BAD_PARAMETER;
    }
    if (status != SAM_OK) {
        RETURN(status);
    }
    Image image = view(documentAlignmentImage);
    unsigned char cells[THUMBNAIL * THUMBNAIL];
    thumbnail(&image, cells);
    int best = 0, bestTurns = 0, bestValue = -1;
    for (int i = 0; i < templatesCount; i++) {
        int turns = 0;
        int value = best_similarity(cells, alignmentTemplates[i] + 16, maxRotation, &turns);
        if (value > bestValue) {
            bestValue = value;
            best = i;
            bestTurns = turns;
        }
    }
    int w = image.width - 1, h = image.height - 1;
    int own[8] = { 0, 0, w, 0, w, h, 0, h };
    for (int k = 0; k < 4; k++) {
        int from = (k + 4 - bestTurns) % 4;
        cornerCoordinates[2 * k] = own[2 * from];
        cornerCoordinates[2 * k + 1] = own[2 * from + 1];
    }
    *alignmentConfidence = bestValue;
    *bestTemplateID = best;
    *similarityScore = best_similarity(probe->thumbnail, matchingTemplates[best] + 16, maxRotation, NULL);
    *rotation = bestTurns * 90;
    RETURN(SAM_OK);
}

/*
 * Maps corners of the alignment image (320 x round(320 / ratio)) onto the detected quadrilateral,
 * then scales them by originalImageWidth / detectionImageWidth.
 */
SAM_API int samGetDocumentImageCornerPoints(int originalImageWidth, int detectionImageWidth, const int *detectCornerPoints, double detectAspectRatio,
                                            const int *alignmentImageDocumentCornerPoints, int *originalImageDocumentCornerPoints)
{
    if (detectCornerPoints == NULL || alignmentImageDocumentCornerPoints == NULL || originalImageDocumentCornerPoints == NULL
        || detectionImageWidth < 1 || !(detectAspectRatio > 0)) {
        RETURN(SAM_BAD_PARAMETER);
    }
    int w = ALIGNMENT_IMAGE_WIDTH - 1, h = (int) fmax(lround(ALIGNMENT_IMAGE_WIDTH / detectAspectRatio), 1) - 1;
    int rectangle[8] = { 0, 0, w, 0, w, h, 0, h };
    double m[9];
    if (!solve_map(rectangle, detectCornerPoints, 1, m)) {
        RETURN(SAM_BAD_PARAMETER);
    }
    double scale = (double) originalImageWidth / detectionImageWidth;
    for (int i = 0; i < 4; i++) {
        double u, v;
        map_point(m, alignmentImageDocumentCornerPoints[2 * i], alignmentImageDocumentCornerPoints[2 * i + 1], &u, &v);
        originalImageDocumentCornerPoints[2 * i] = (int) lround(u * scale);
        originalImageDocumentCornerPoints[2 * i + 1] = (int) lround(v * scale);
    }
    RETURN(SAM_OK);
}

/* Each coordinate of the four corners multiplied by rescaleFactor, rounded. */
SAM_API int samRescaleCornerPoints(const int *cornerPoints, int *rescaledCornerPoints, double rescaleFactor)
{
    if (cornerPoints == NULL || rescaledCornerPoints == NULL || !(rescaleFactor > 0)) {
        RETURN(SAM_BAD_PARAMETER);
    }
    for (int i = 0; i < 8; i++) {
        rescaledCornerPoints[i] = (int) lround(cornerPoints[i] * rescaleFactor);
    }
    RETURN(SAM_OK);
}

/* The normalized image inside a black border of borderX, borderY pixels. */
SAM_API int samGetDocumentNormalizedImage(Model *model, int borderX, int borderY, SamColorImage *image)
{
    if (model == NULL || borderX < 0 || borderY < 0) {
        RETURN(SAM_BAD_PARAMETER);
    }
    if (model->normalized.pixels == NULL) {
        RETURN(SAM_MISSING_DATA);
    }
    const Image *normalized = &model->normalized;
    Image bordered = { normalized->width + 2 * borderX, normalized->height + 2 * borderY, NULL };
    if (image != NULL && image->imageArray == NULL) {
        RETURN(two_call_output(&bordered, image));
    }
    if (image_alloc(&bordered, bordered.width, bordered.height) != SAM_OK) {
        RETURN(SAM_MEMORY);
    }
    for (size_t i = 0; i < (size_t) bordered.width * bordered.height; i++) {
        bordered.pixels[4 * i + 3] = 255;
    }
    for (int y = 0; y < normalized->height; y++) {
        memcpy(bordered.pixels + (((size_t) y + borderY) * bordered.width + borderX) * 4, normalized->pixels + (size_t) y * normalized->width * 4,
               (size_t) normalized->width * 4);
    }
    int status = two_call_output(&bordered, image);
    image_free(&bordered);
    RETURN(status);
}

/* The field's box cut from the normalized image, resized by rescaleFactor when it is positive. */
static int field_image(const Model *model, const Field *fields, int count, int index, double rescaleFactor, SamColorImage *out)
{
    if (model == NULL || index < 0 || index >= count) {
        return SAM_BAD_PARAMETER;
    }
    if (model->normalized.pixels == NULL) {
        return SAM_MISSING_DATA;
    }
    Box box = clip_box(&model->normalized, fields[index].box);
    if (box.width < 1 || box.height < 1) {
        return SAM_UNSUPPORTED_IMAGE_DIMENSIONS;
    }
    int width = rescaleFactor > 0 ? (int) fmax(lround(box.width * rescaleFactor), 1) : box.width;
    int height = rescaleFactor > 0 ? (int) fmax(lround(box.height * rescaleFactor), 1) : box.height;
    Image cut, result;
    if (image_alloc(&cut, box.width, box.height) != SAM_OK) {
        return SAM_MEMORY;
    }
    for (int y = 0; y < box.height; y++) {
        memcpy(cut.pixels + (size_t) y * box.width * 4, model->normalized.pixels + (((size_t) box.y + y) * model->normalized.width + box.x) * 4, (size_t) box.width * 4);
    }
    int status = image_alloc(&result, width, height);
    if (status == SAM_OK) {
        resize_nearest(cut.pixels, cut.width, cut.height, result.pixels, width, height);
        status = two_call_output(&result, out);
        image_free(&result);
    }
    image_free(&cut);
    return status;
}

SAM_API int samGetDocumentTextBoxImage(Model *model, int textBoxIndex, double rescaleFactor, int options, SamColorImage *image)
{
    RETURN(model == NULL ? SAM_BAD_PARAMETER : field_image(model, model->texts, model->textsCount, textBoxIndex, rescaleFactor, image));
}

SAM_API int samGetDocumentLabelImage(Model *model, int labelIndex, double rescaleFactor, int options, SamColorImage *image)
{
    RETURN(model == NULL ? SAM_BAD_PARAMETER : field_image(model, model->labels, model->labelsCount, labelIndex, rescaleFactor, image));
}
