/*
 * STAND-IN for the native document-OCR library "sam". The real library cannot be had here; this
 * small C library is written from the connector's own JNA calls (SamLibrary, SamDocumentLibrary)
 * and does plain, small, real work computed from its inputs. See README.md. This header is shared
 * by the stand-in's source files only.
 */
#ifndef SAM_STAND_IN_H
#define SAM_STAND_IN_H

#include <stdint.h>
#include <stdlib.h>
#include <wchar.h>

#define SAM_API __attribute__((visibility("default")))

/* Status codes, as ErrorCode.Name lists them. */
enum {
    SAM_OK = 0,
    SAM_MEMORY = 2,
    SAM_FILE_IO = 3,
    SAM_INVALID_DATA = 4,
    SAM_BAD_PARAMETER = 5,
    SAM_NOT_SUPPORTED = 8,
    SAM_UNSUPPORTED_IMAGE_DIMENSIONS = 11,
    SAM_MISSING_DATA = 13
};

/* RGBA, 4 bytes a pixel, rows top to bottom (SamColorImage on the Java side). */
typedef struct {
    int width;
    int height;
    unsigned char *imageArray;
} SamColorImage;

/* An image the stand-in owns. */
typedef struct {
    int width;
    int height;
    unsigned char *pixels;
} Image;

/* An area of the normalized image: x, y, width, height. */
typedef struct {
    int x, y, width, height;
} Box;

/* A text box or a label of the document model. */
typedef struct {
    Box box;
    double scale;
    int maxRows;
    int featureModelIndex;
    int authenticityModelIndex;
    char *value;
} Field;

/* A text patch of a wild image; matched when it was read with confidence of at least 500. */
typedef struct {
    Box box;
    int matched;
} Patch;

#define TEMPLATE_SIZE (4 + 1 + 3 + 8 + 256)
#define AUTHENTICITY_MODEL_SIZE 3

typedef struct {
    int documentWidth;
    int unstructured;
    Image normalized;
    char *identifier;
    char *properties;
    unsigned char **featureModels;
    int featureModelsCount;
    Field *texts;
    int textsCount;
    Field *labels;
    int labelsCount;
    int hasAlignmentTemplate;
    unsigned char alignmentTemplate[TEMPLATE_SIZE];
    unsigned char matchingTemplate[TEMPLATE_SIZE];
    unsigned char (*authenticityModels)[AUTHENTICITY_MODEL_SIZE];
    int authenticityModelsCount;
    Patch *patches;
    int patchesCount;
    int patchesAssigned;
    unsigned char *patchFeatureModel;
} Model;

/* Logs the call by name as the severity set by samSetLogger asks, and returns status. */
int sam_done(const char *function, int status);
#define RETURN(status) return sam_done(__func__, (status))

/* sam_image.c */
int luma(const unsigned char *pixel);
int image_alloc(Image *image, int width, int height);
void image_free(Image *image);
int image_check(const SamColorImage *image);
Image view(const SamColorImage *image);
void resize_nearest(const unsigned char *source, int sourceWidth, int sourceHeight, unsigned char *target, int targetWidth, int targetHeight);
int solve_map(const int from[8], const int to[8], int perspective, double m[9]);
void map_point(const double m[9], double x, double y, double *u, double *v);
void warp(const Image *source, const int corners[8], Image *target, const int outCorners[8], int perspective, uint32_t borderColor);
void image_parameters(const Image *image, int *brightness, int *sharpness, int *hotspots, wchar_t *mask);
int two_call_output(const Image *image, SamColorImage *target);

/* sam_document.c */
void mean_color(const Image *image, Box box, double color[3]);
Box clip_box(const Image *image, Box box);

/* sam_text.c */
unsigned char *glyph_set_copy(const unsigned char *glyphs);
void free_patches(Model *model);

#endif
