/*
 * STAND-IN for the native library "sam": text reading with glyph-set feature models, the
 * authenticity and similarity checks, and wild-image text patches. Written from the connector's
 * calls; see README.md.
 */
#include <math.h>
#include <string.h>

#include "sam.h"

#define GLYPH_RECORD 8
#define GLYPH_ROWS 7
#define GLYPH_COLUMNS 5
#define MAX_GLYPHS 128
#define NOT_AVAILABLE (-9999)
#define MAX_COLOR_DISTANCE 442.0
#define PATCH_MATCHED_CONFIDENCE 500

/*
 * A feature model is a glyph set: records of 8 bytes, an ASCII character and 7 rows of 5 bits
 * (bit 4 is the leftmost column), ending with a zero byte. Returns its size, or 0 when it is none.
 */
static size_t glyph_set_size(const unsigned char *glyphs)
{
    for (int i = 0; i <= MAX_GLYPHS; i++) {
        unsigned char character = glyphs[i * GLYPH_RECORD];
        if (character == 0) {
            return i > 0 ? (size_t) i * GLYPH_RECORD + 1 : 0;
        }
        if (character < 0x21 || character > 0x7e) {
            return 0;
        }
    }
    return 0;
}

unsigned char *glyph_set_copy(const unsigned char *glyphs)
{
    size_t size = glyph_set_size(glyphs);
    unsigned char *copy = size > 0 ? malloc(size) : NULL;
    if (copy != NULL) {
        memcpy(copy, glyphs, size);
    }
    return copy;
}

/* Where the text read goes: characters, their centres and the confidences of rows and the whole. */
typedef struct {
    char *text;
    int *rowConfidences;
    int *xs, *ys;
    int maxCharacters, maxRows;
    int count, rows;
    long rowSum, rowCharacters, allSum, allCharacters;
} Reading;

static void reading_start(Reading *r, char *text, int *rowConfidences, int *xs, int *ys, int maxCharacters, int maxRows)
{
    Reading start = { text, rowConfidences, xs, ys, maxCharacters, maxRows };
    *r = start;
    r->text[0] = 0;
}

static int reading_room(const Reading *r)
{
    return r->count < r->maxCharacters - 1;
}

/* Starts a row, after a '\n' when one came before; 0 when no more rows or characters fit. */
static int reading_row(Reading *r)
{
    if ((r->maxRows > 0 && r->rows >= r->maxRows) || !reading_room(r) || (r->rows > 0 && r->count + 1 >= r->maxCharacters - 1)) {
        return 0;
    }
    if (r->rows > 0) {
        r->xs[r->count] = r->ys[r->count] = 0;
        r->text[r->count++] = '\n';
    }
    r->rows++;
    r->rowSum = r->rowCharacters = 0;
    if (r->rowConfidences != NULL) {
        r->rowConfidences[r->rows - 1] = 0;
    }
    return 1;
}

/* Adds a character at (x, y); a confidence below 0 (a space) counts in no mean. */
static void reading_add(Reading *r, char character, int x, int y, int confidence)
{
    if (!reading_room(r)) {
        return;
    }
    r->xs[r->count] = x;
    r->ys[r->count] = y;
    r->text[r->count++] = character;
    r->text[r->count] = 0;
    if (confidence >= 0) {
        r->rowSum += confidence;
        r->rowCharacters++;
        r->allSum += confidence;
        r->allCharacters++;
        if (r->rowConfidences != NULL) {
            r->rowConfidences[r->rows - 1] = (int) (r->rowSum / r->rowCharacters);
        }
    }
}

static int reading_confidence(const Reading *r)
{
    return r->allCharacters > 0 ? (int) (r->allSum / r->allCharacters) : 0;
}

static int ink(const Image *image, int x, int y)
{
    return luma(image->pixels + ((size_t) y * image->width + x) * 4) < 128;
}

static int row_has_ink(const Image *image, Box area, int y)
{
    for (int x = area.x; x < area.x + area.width; x++) {
        if (ink(image, x, y)) {
            return 1;
        }
    }
    return 0;
}

static int column_has_ink(const Image *image, int x, int y0, int y1)
{
    for (int y = y0; y <= y1; y++) {
        if (ink(image, x, y)) {
            return 1;
        }
    }
    return 0;
}

/* The next run of rows that hold ink, at or after *y; 0 when there is none. */
static int next_text_row(const Image *image, Box area, int *y, int *y0, int *y1)
{
    while (*y < area.y + area.height && !row_has_ink(image, area, *y)) {
        (*y)++;
    }
    if (*y >= area.y + area.height) {
        return 0;
    }
    *y0 = *y;
    while (*y < area.y + area.height && row_has_ink(image, area, *y)) {
        (*y)++;
    }
    *y1 = *y - 1;
    return 1;
}

static int glyph_bit(const unsigned char *glyph, int column, int row)
{
    return (glyph[1 + row] >> (GLYPH_COLUMNS - 1 - column)) & 1;
}

/* The ink box of a glyph on its own grid. */
static void glyph_box(const unsigned char *glyph, Box *box)
{
    int x0 = GLYPH_COLUMNS, y0 = GLYPH_ROWS, x1 = -1, y1 = -1;
    for (int row = 0; row < GLYPH_ROWS; row++) {
        for (int column = 0; column < GLYPH_COLUMNS; column++) {
            if (glyph_bit(glyph, column, row)) {
                x0 = column < x0 ? column : x0;
                x1 = column > x1 ? column : x1;
                y0 = row < y0 ? row : y0;
                y1 = row > y1 ? row : y1;
            }
        }
    }
    Box result = { x0, y0, x1 - x0 + 1, y1 - y0 + 1 };
    *box = x1 < 0 ? (Box) { 0, 0, 0, 0 } : result;
}

/* The glyph whose ink, sampled on its own grid over the character's ink box, differs least. */
static char recognize(const Image *image, Box character, const unsigned char *glyphs, int *confidence)
{
    char best = '?';
    int bestDifferences = -1, bestCells = 1;
    for (const unsigned char *glyph = glyphs; glyph[0] != 0; glyph += GLYPH_RECORD) {
        Box grid;
        glyph_box(glyph, &grid);
        if (grid.width == 0) {
            continue;
        }
        int differences = 0;
        for (int j = 0; j < grid.height; j++) {
            int y = character.y + (int) ((j + 0.5) * character.height / grid.height);
            for (int i = 0; i < grid.width; i++) {
                int x = character.x + (int) ((i + 0.5) * character.width / grid.width);
                differences += ink(image, x, y) != glyph_bit(glyph, grid.x + i, grid.y + j);
            }
        }
        if (bestDifferences < 0 || differences < bestDifferences) {
            bestDifferences = differences;
            bestCells = grid.width * grid.height;
            best = (char) glyph[0];
        }
    }
    *confidence = bestDifferences < 0 ? 0 : 1000 - bestDifferences * 1000 / bestCells;
    return best;
}

/* Reads one run of ink rows y0..y1 of the area: characters are the runs of columns that hold ink. */
static void read_row(const Image *image, Box area, int y0, int y1, const unsigned char *glyphs, Reading *r)
{
    int height = y1 - y0 + 1, previousEnd = -1;
    for (int x = area.x; x < area.x + area.width; x++) {
        if (!column_has_ink(image, x, y0, y1)) {
            continue;
        }
        int x0 = x;
        while (x < area.x + area.width && column_has_ink(image, x, y0, y1)) {
            x++;
        }
        Box character = { x0, y1, x - x0, 0 };
        int top = y1;
        for (int y = y0; y <= y1; y++) {
            for (int cx = x0; cx < x; cx++) {
                if (ink(image, cx, y)) {
                    top = y < top ? y : top;
                    character.height = y - top + 1;
                }
            }
        }
        character.y = top;
        if (previousEnd >= 0 && x0 - previousEnd - 1 > height / 2.0) {
            reading_add(r, ' ', (previousEnd + 1 + x0 - 1) / 2, (y0 + y1) / 2, -1);
        }
        int confidence;
        char value = recognize(image, character, glyphs, &confidence);
        reading_add(r, value, character.x + (character.width - 1) / 2, character.y + (character.height - 1) / 2, confidence);
        previousEnd = x - 1;
    }
}

/* Reads the area's text rows, top to bottom, as far as the reading has room. */
static void read_area(const Image *image, Box box, const unsigned char *glyphs, Reading *r)
{
    Box area = clip_box(image, box);
    int y = area.y, y0, y1;
    while (area.width > 0 && next_text_row(image, area, &y, &y0, &y1) && reading_row(r)) {
        read_row(image, area, y0, y1, glyphs, r);
    }
}

SAM_API int samRecognizeModelTextC(SamColorImage *rawImage, int maxRotation, unsigned char *featuresWeights, unsigned char *sequencerWeights, int maxRowsCount,
                                   int maxCharactersCount, char *text, int *rowConfidences, int *coordinatesX, int *coordinatesY, int *charactersCount, int *confidence)
{
    int status = image_check(rawImage);
    if (status == SAM_OK && (featuresWeights == NULL || sequencerWeights == NULL || text == NULL || rowConfidences == NULL || coordinatesX == NULL
                             || coordinatesY == NULL || charactersCount == NULL || confidence == NULL || maxRowsCount < 1 || maxCharactersCount < 1)) {
        status = SAM_BAD_PARAMETER;
    }
    if (status == SAM_OK && glyph_set_size(featuresWeights) == 0) {
        status = SAM_INVALID_DATA;
    }
    if (status != SAM_OK) {
        RETURN(status);
    }
    Image image = view(rawImage);
    Box whole = { 0, 0, image.width, image.height };
    Reading r;
    reading_start(&r, text, rowConfidences, coordinatesX, coordinatesY, maxCharactersCount, maxRowsCount);
    read_area(&image, whole, featuresWeights, &r);
    *charactersCount = r.count;
    *confidence = reading_confidence(&r);
    RETURN(SAM_OK);
}

static int patch_center_in(const Patch *patch, Box box)
{
    int cx = patch->box.x + patch->box.width / 2, cy = patch->box.y + patch->box.height / 2;
    return cx >= box.x && cx < box.x + box.width && cy >= box.y && cy < box.y + box.height;
}

/* Structured: each field's box read with its feature model. Unstructured: the matched patches in it. */
static int read_fields(const Model *model, const Field *fields, int fieldsCount, int count, const int *indices, int maxCharactersCount, char **texts,
                       int **rowConfidences, int **rowResizeFactors, int **coordinatesX, int **coordinatesY, int *charactersCount, int *confidences)
{
    if (model == NULL || count < 0 || (count > 0 && (indices == NULL || texts == NULL || rowConfidences == NULL || coordinatesX == NULL
                                                     || coordinatesY == NULL || charactersCount == NULL || confidences == NULL)) || maxCharactersCount < 1) {
        return SAM_BAD_PARAMETER;
    }
    if (fieldsCount == 0 || model->normalized.pixels == NULL || (model->unstructured && !model->patchesAssigned)) {
        return SAM_MISSING_DATA;
    }
    for (int i = 0; i < count; i++) {
        if (indices[i] < 0 || indices[i] >= fieldsCount) {
            return SAM_BAD_PARAMETER;
        }
        const Field *field = &fields[indices[i]];
        const unsigned char *glyphs = model->unstructured ? model->patchFeatureModel
                                      : field->featureModelIndex >= 0 && field->featureModelIndex < model->featureModelsCount
                                      ? model->featureModels[field->featureModelIndex] : NULL;
        if (glyphs == NULL) {
            return SAM_MISSING_DATA;
        }
        Reading r;
        reading_start(&r, texts[i], rowConfidences[i], coordinatesX[i], coordinatesY[i], maxCharactersCount, field->maxRows);
        if (!model->unstructured) {
            read_area(&model->normalized, field->box, glyphs, &r);
        }
        for (int p = 0; model->unstructured && p < model->patchesCount; p++) {
            /* A patch box is one run of ink rows already, as detect_patches found it. */
            const Patch *patch = &model->patches[p];
            if (patch->matched && patch_center_in(patch, field->box) && reading_row(&r)) {
                read_row(&model->normalized, patch->box, patch->box.y, patch->box.y + patch->box.height - 1, glyphs, &r);
            }
        }
        for (int row = 0; rowResizeFactors != NULL && rowResizeFactors[i] != NULL && row < r.rows; row++) {
            rowResizeFactors[i][row] = field->scale > 0 ? (int) lround(field->scale * 1024) : 1024;
        }
        charactersCount[i] = r.count;
        confidences[i] = reading_confidence(&r);
    }
    return SAM_OK;
}

SAM_API int samGetDocumentText(Model *model, int textBoxesCount, const int *textBoxIndices, int maxRotation, int options, int maxCharactersCount, char **texts,
                               int **rowConfidences, int **rowResizeFactors, int **coordinatesX, int **coordinatesY, int *charactersCount, int *confidences)
{
    RETURN(model == NULL ? SAM_BAD_PARAMETER : read_fields(model, model->texts, model->textsCount, textBoxesCount, textBoxIndices, maxCharactersCount, texts,
                                                           rowConfidences, rowResizeFactors, coordinatesX, coordinatesY, charactersCount, confidences));
}

SAM_API int samGetDocumentLabelText(Model *model, int labelsCount, const int *labelIDs, int maxRotation, int options, int maxCharactersCount, char **texts,
                                    int **rowConfidences, int **rowResizeFactors, int **coordinatesX, int **coordinatesY, int *charactersCount, int *confidences)
{
    RETURN(model == NULL ? SAM_BAD_PARAMETER : read_fields(model, model->labels, model->labelsCount, labelsCount, labelIDs, maxCharactersCount, texts,
                                                           rowConfidences, rowResizeFactors, coordinatesX, coordinatesY, charactersCount, confidences));
}

/* 1000 - 2000 * distance / 442 between the region's mean colour and the given one: -1000..1000. */
static int color_score(const Image *image, Box box, const unsigned char expected[3])
{
    double color[3];
    mean_color(image, box, color);
    double distance = sqrt(pow(color[0] - expected[0], 2) + pow(color[1] - expected[1], 2) + pow(color[2] - expected[2], 2));
    return (int) (1000 - 2000 * distance / MAX_COLOR_DISTANCE);
}

/* (standard deviation of luma * 2000 / 128) - 1000, clamped to -1000..1000. */
static int contrast_score(const Image *image, Box box)
{
    Box area = clip_box(image, box);
    double sum = 0, squares = 0, count = fmax((double) area.width * area.height, 1);
    for (int y = area.y; y < area.y + area.height; y++) {
        for (int x = area.x; x < area.x + area.width; x++) {
            int value = luma(image->pixels + ((size_t) y * image->width + x) * 4);
            sum += value;
            squares += (double) value * value;
        }
    }
    double mean = sum / count;
    double deviation = sqrt(fmax(squares / count - mean * mean, 0));
    return (int) fmax(fmin(deviation * 2000 / 128 - 1000, 1000), -1000);
}

/* (sharpness as the image parameters give it * 2) - 1000. */
static int sharpness_score(const Image *image, Box box)
{
    Box area = clip_box(image, box);
    Image cut;
    if (area.width < 1 || area.height < 1 || image_alloc(&cut, area.width, area.height) != SAM_OK) {
        return -1000;
    }
    for (int y = 0; y < area.height; y++) {
        memcpy(cut.pixels + (size_t) y * area.width * 4, image->pixels + (((size_t) area.y + y) * image->width + area.x) * 4, (size_t) area.width * 4);
    }
    int brightness, sharpness, hotspots;
    image_parameters(&cut, &brightness, &sharpness, &hotspots, NULL);
    image_free(&cut);
    return sharpness * 2 - 1000;
}

static Box whole_image(const Model *model)
{
    Box whole = { 0, 0, model->normalized.width, model->normalized.height };
    return whole;
}

/* The field's authenticity model's colour score, or NOT_AVAILABLE without one. */
static int field_color_score(const Model *model, const Field *field)
{
    int index = field->authenticityModelIndex;
    return index >= 0 && index < model->authenticityModelsCount ? color_score(&model->normalized, field->box, model->authenticityModels[index]) : NOT_AVAILABLE;
}

static int check_model(const Model *model, int index, int count)
{
    if (model == NULL || index < 0 || index >= count) {
        return SAM_BAD_PARAMETER;
    }
    return model->normalized.pixels == NULL ? SAM_MISSING_DATA : SAM_OK;
}

SAM_API int samGetDocumentAuthenticity(Model *model, const unsigned char *authenticityModel, int options, int *authenticityScore)
{
    int status = check_model(model, 0, 1);
    if (status == SAM_OK && (authenticityModel == NULL || authenticityScore == NULL)) {
        status = SAM_BAD_PARAMETER;
    }
    if (status == SAM_OK) {
        *authenticityScore = color_score(&model->normalized, whole_image(model), authenticityModel);
    }
    RETURN(status);
}

SAM_API int samGetDocumentAuthenticityOld(Model *model, int options, int *authenticityScore)
{
    int status = check_model(model, 0, 1);
    if (status == SAM_OK && authenticityScore == NULL) {
        status = SAM_BAD_PARAMETER;
    }
    if (status == SAM_OK) {
        *authenticityScore = contrast_score(&model->normalized, whole_image(model));
    }
    RETURN(status);
}

/* 1000 - distance * 1000 / 442 between the mean colours of the normalized image and the alignment template. */
SAM_API int samGetDocumentColorProfileSimilarity(Model *model, int *colorProfileSimilarityScore)
{
    int status = check_model(model, 0, 1);
    if (status == SAM_OK && colorProfileSimilarityScore == NULL) {
        status = SAM_BAD_PARAMETER;
    }
    if (status == SAM_OK && !model->hasAlignmentTemplate) {
        status = SAM_MISSING_DATA;
    }
    if (status == SAM_OK) {
        int score = color_score(&model->normalized, whole_image(model), model->alignmentTemplate + 5);
        *colorProfileSimilarityScore = (score + 1000) / 2;
    }
    RETURN(status);
}

SAM_API int samGetDocumentLabelAuthenticity(Model *model, int labelIndex, int *authenticityScore, int *authenticityMethod1, int *authenticityMethod2)
{
    int status = check_model(model, labelIndex, model != NULL ? model->labelsCount : 0);
    if (status == SAM_OK && (authenticityScore == NULL || authenticityMethod1 == NULL || authenticityMethod2 == NULL)) {
        status = SAM_BAD_PARAMETER;
    }
    if (status == SAM_OK) {
        Box box = model->labels[labelIndex].box;
        *authenticityMethod1 = contrast_score(&model->normalized, box);
        *authenticityMethod2 = sharpness_score(&model->normalized, box);
        *authenticityScore = (*authenticityMethod1 + *authenticityMethod2) / 2;
    }
    RETURN(status);
}

SAM_API int samGetDocumentLabelAuthenticityWithModel(Model *model, int labelIndex, int options, int *score)
{
    int status = check_model(model, labelIndex, model != NULL ? model->labelsCount : 0);
    if (status == SAM_OK && score == NULL) {
        status = SAM_BAD_PARAMETER;
    }
    if (status == SAM_OK) {
        *score = field_color_score(model, &model->labels[labelIndex]);
    }
    RETURN(status);
}

SAM_API int samGetDocumentTextBoxAuthenticity(Model *model, int textBoxIndex, int *authenticityScore, int *authenticityMethod1, int *authenticityMethod2)
{
    int status = check_model(model, textBoxIndex, model != NULL ? model->textsCount : 0);
    if (status == SAM_OK && (authenticityScore == NULL || authenticityMethod1 == NULL || authenticityMethod2 == NULL)) {
        status = SAM_BAD_PARAMETER;
    }
    if (status == SAM_OK) {
        const Field *field = &model->texts[textBoxIndex];
        *authenticityMethod1 = contrast_score(&model->normalized, field->box);
        *authenticityMethod2 = field_color_score(model, field);
        *authenticityScore = *authenticityMethod2 == NOT_AVAILABLE ? *authenticityMethod1 : (*authenticityMethod1 + *authenticityMethod2) / 2;
    }
    RETURN(status);
}

static int edit_distance(const char *a, const char *b)
{
    size_t n = strlen(b);
    int *row = malloc(sizeof(int) * (n + 1));
    if (row == NULL) {
        return -1;
    }
    for (size_t j = 0; j <= n; j++) {
        row[j] = (int) j;
    }
    for (size_t i = 1; a[i - 1] != 0; i++) {
        int diagonal = row[0];
        row[0] = (int) i;
        for (size_t j = 1; j <= n; j++) {
            int above = row[j];
            int cost = diagonal + (a[i - 1] != b[j - 1]);
            row[j] = fmin(fmin(above + 1, row[j - 1] + 1), cost);
            diagonal = above;
        }
    }
    int result = row[n];
    free(row);
    return result;
}

/* 1000 * (1 - edit distance / longer length) of the label's text and value; x, y the first character's centre. */
SAM_API int samGetDocumentLabelSimilarity(Model *model, int labelIndex, int *similarityScore, int *xPos, int *yPos)
{
    int status = check_model(model, labelIndex, model != NULL ? model->labelsCount : 0);
    if (status == SAM_OK && (similarityScore == NULL || xPos == NULL || yPos == NULL)) {
        status = SAM_BAD_PARAMETER;
    }
    if (status != SAM_OK) {
        RETURN(status);
    }
    const Field *label = &model->labels[labelIndex];
    *xPos = *yPos = 0;
    if (label->value == NULL || label->value[0] == 0) {
        *similarityScore = NOT_AVAILABLE;
        RETURN(SAM_OK);
    }
    if (label->featureModelIndex < 0 || label->featureModelIndex >= model->featureModelsCount) {
        RETURN(SAM_MISSING_DATA);
    }
    int maxCharacters = (int) strlen(label->value) * 4 + 64;
    char *text = malloc((size_t) maxCharacters);
    int *xs = malloc(sizeof(int) * (size_t) maxCharacters), *ys = malloc(sizeof(int) * (size_t) maxCharacters);
    if (text == NULL || xs == NULL || ys == NULL) {
        status = SAM_MEMORY;
    } else {
        Reading r;
        reading_start(&r, text, NULL, xs, ys, maxCharacters, 0);
        read_area(&model->normalized, label->box, model->featureModels[label->featureModelIndex], &r);
        int distance = edit_distance(text, label->value);
        size_t longer = r.count > (int) strlen(label->value) ? (size_t) r.count : strlen(label->value);
        *similarityScore = (int) (1000 - (long) distance * 1000 / (long) longer);
        if (r.count > 0) {
            *xPos = xs[0];
            *yPos = ys[0];
        }
    }
    free(text);
    free(xs);
    free(ys);
    RETURN(status);
}

void free_patches(Model *model)
{
    free(model->patches);
    model->patches = NULL;
    model->patchesCount = 0;
}

/* The text rows of the normalized image, each as the box of its ink. */
static int detect_patches(Model *model)
{
    const Image *image = &model->normalized;
    Box whole = whole_image(model);
    free_patches(model);
    model->patches = calloc((size_t) image->height + 1, sizeof(Patch));
    if (model->patches == NULL) {
        return SAM_MEMORY;
    }
    int y = 0, y0, y1;
    while (next_text_row(image, whole, &y, &y0, &y1)) {
        int x0 = image->width, x1 = -1;
        for (int x = 0; x < image->width; x++) {
            if (column_has_ink(image, x, y0, y1)) {
                x0 = x < x0 ? x : x0;
                x1 = x;
            }
        }
        Patch patch = { { x0, y0, x1 - x0 + 1, y1 - y0 + 1 }, 0 };
        model->patches[model->patchesCount++] = patch;
    }
    return SAM_OK;
}

/*
 * Reads each patch with the kept feature model; a patch read with confidence of at least 500 is matched.
 * Returns the mean confidence of all the characters read, 0 with none.
 */
static int assign_patches(Model *model)
{
    char text[256];
    int xs[256], ys[256];
    long sum = 0, characters = 0;
    for (int p = 0; p < model->patchesCount; p++) {
        Reading r;
        reading_start(&r, text, NULL, xs, ys, (int) sizeof(text), 1);
        read_area(&model->normalized, model->patches[p].box, model->patchFeatureModel, &r);
        model->patches[p].matched = r.count > 0 && reading_confidence(&r) >= PATCH_MATCHED_CONFIDENCE;
        sum += r.allSum;
        characters += r.allCharacters;
    }
    model->patchesAssigned = 1;
    return characters > 0 ? (int) (sum / characters) : 0;
}

SAM_API int samDetectTextPatches(Model *model, int options, const unsigned char *textPatchesDetectorModel)
{
    if (model == NULL || textPatchesDetectorModel == NULL) {
        RETURN(SAM_BAD_PARAMETER);
    }
    if (model->normalized.pixels == NULL) {
        RETURN(SAM_MISSING_DATA);
    }
    model->patchesAssigned = 0;
    RETURN(detect_patches(model));
}

SAM_API int samAssignTextPatchClasses(Model *model, int options, const unsigned char *textClassifierModel, const unsigned char *featureModel, const unsigned char *sequencerModel)
{
    if (model == NULL || textClassifierModel == NULL || featureModel == NULL || sequencerModel == NULL) {
        RETURN(SAM_BAD_PARAMETER);
    }
    if (model->normalized.pixels == NULL) {
        RETURN(SAM_MISSING_DATA);
    }
    unsigned char *glyphs = glyph_set_copy(featureModel);
    if (glyphs == NULL) {
        RETURN(SAM_INVALID_DATA);
    }
    free(model->patchFeatureModel);
    model->patchFeatureModel = glyphs;
    assign_patches(model);
    RETURN(SAM_OK);
}

/* The box around all patches; 0 when there is no patch. */
static int patches_box(const Model *model, Box *box, long *patchesArea)
{
    int x0 = 0, y0 = 0, x1 = -1, y1 = -1;
    *patchesArea = 0;
    for (int p = 0; p < model->patchesCount; p++) {
        Box b = model->patches[p].box;
        x0 = p == 0 || b.x < x0 ? b.x : x0;
        y0 = p == 0 || b.y < y0 ? b.y : y0;
        x1 = b.x + b.width - 1 > x1 ? b.x + b.width - 1 : x1;
        y1 = b.y + b.height - 1 > y1 ? b.y + b.height - 1 : y1;
        *patchesArea += (long) b.width * b.height;
    }
    Box result = { x0, y0, x1 - x0 + 1, y1 - y0 + 1 };
    *box = result;
    return model->patchesCount > 0;
}

/* The image turned counter-clockwise by turns (1, 2 or 3) * 90 degrees. */
static int turn_image(const Image *source, int turns, Image *target)
{
    int odd = turns % 2;
    if (image_alloc(target, odd ? source->height : source->width, odd ? source->width : source->height) != SAM_OK) {
        return SAM_MEMORY;
    }
    for (int y = 0; y < target->height; y++) {
        for (int x = 0; x < target->width; x++) {
            int sx = turns == 1 ? source->width - 1 - y : turns == 2 ? source->width - 1 - x : y;
            int sy = turns == 1 ? x : turns == 2 ? source->height - 1 - y : source->height - 1 - x;
            memcpy(target->pixels + ((size_t) y * target->width + x) * 4, source->pixels + ((size_t) sy * source->width + sx) * 4, 4);
        }
    }
    return SAM_OK;
}

/*
 * Tries the normalized image as it is and turned by 90, 180 and 270 degrees: under each turn it finds the
 * patches and reads them with the kept feature model, and it keeps the turn whose characters read with
 * the highest mean confidence (the image as it is on a tie). The patches are then those of the kept image.
 */
SAM_API int samUnrotateDocumentImageWithTextPatches(Model *model)
{
    if (model == NULL) {
        RETURN(SAM_BAD_PARAMETER);
    }
    if (model->normalized.pixels == NULL || model->patchFeatureModel == NULL || model->patchesCount == 0) {
        RETURN(SAM_MISSING_DATA);
    }
    Image original = model->normalized, best = original;
    int bestConfidence = -1, status = SAM_OK;
    for (int turns = 0; turns < 4 && status == SAM_OK; turns++) {
        Image candidate = original;
        if (turns > 0) {
            status = turn_image(&original, turns, &candidate);
        }
        model->normalized = candidate;
        if (status == SAM_OK) {
            status = detect_patches(model);
        }
        int confidence = status == SAM_OK ? assign_patches(model) : -1;
        if (confidence > bestConfidence) {
            if (best.pixels != original.pixels) {
                image_free(&best);
            }
            best = candidate;
            bestConfidence = confidence;
        } else if (candidate.pixels != original.pixels) {
            image_free(&candidate);
        }
    }
    if (best.pixels != original.pixels) {
        image_free(&original);
    }
    model->normalized = best;
    int found = detect_patches(model);
    if (found == SAM_OK) {
        assign_patches(model);
    }
    RETURN(status == SAM_OK ? found : status);
}

SAM_API int samGetCornerPointsWithTextPatches(Model *model, int options, int *cornerPoints, int *confidence, double *aspectRatio)
{
    Box box;
    long area;
    if (model == NULL || cornerPoints == NULL || confidence == NULL || aspectRatio == NULL) {
        RETURN(SAM_BAD_PARAMETER);
    }
    if (!patches_box(model, &box, &area)) {
        RETURN(SAM_MISSING_DATA);
    }
    int x1 = box.x + box.width - 1, y1 = box.y + box.height - 1;
    int corners[8] = { box.x, box.y, x1, box.y, x1, y1, box.x, y1 };
    memcpy(cornerPoints, corners, sizeof(corners));
    *confidence = (int) fmin(area * 1000 / ((long) box.width * box.height), 1000);
    *aspectRatio = (double) box.width / box.height;
    RETURN(SAM_OK);
}
