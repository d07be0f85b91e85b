/*
 * STAND-IN for the native library "sam": image functions (resize, crop, YUV conversion, levels,
 * sharpening, warps, image parameters, document detection, visible area). Written from the
 * connector's calls; see README.md.
 */
#include <math.h>
#include <string.h>

#include "sam.h"

/* Detection options: DetectDocumentSpeed.FAST's id scans every second pixel. */
#define DETECT_SPEED_FAST 1
/* A pixel belongs to the document when a channel differs from the background by more. */
#define DOCUMENT_COLOR_DISTANCE 48

int luma(const unsigned char *pixel)
{
    return (299 * pixel[0] + 587 * pixel[1] + 114 * pixel[2]) / 1000;
}

int image_alloc(Image *image, int width, int height)
{
    image->width = width;
    image->height = height;
    image->pixels = calloc((size_t) width * height, 4);
    return image->pixels != NULL ? SAM_OK : SAM_MEMORY;
}

void image_free(Image *image)
{
    free(image->pixels);
    image->pixels = NULL;
    image->width = image->height = 0;
}

int image_check(const SamColorImage *image)
{
    if (image == NULL || image->imageArray == NULL) {
        return SAM_BAD_PARAMETER;
    }
    return image->width < 1 || image->height < 1 ? SAM_UNSUPPORTED_IMAGE_DIMENSIONS : SAM_OK;
}

Image view(const SamColorImage *image)
{
    Image result = { image->width, image->height, image->imageArray };
    return result;
}

void resize_nearest(const unsigned char *source, int sourceWidth, int sourceHeight, unsigned char *target, int targetWidth, int targetHeight)
{
    for (int y = 0; y < targetHeight; y++) {
        int sy = (int) ((long) y * sourceHeight / targetHeight);
        for (int x = 0; x < targetWidth; x++) {
            int sx = (int) ((long) x * sourceWidth / targetWidth);
            memcpy(target + ((size_t) y * targetWidth + x) * 4, source + ((size_t) sy * sourceWidth + sx) * 4, 4);
        }
    }
}

/* Two-call pattern: without a buffer only the size is reported, with one the pixels are copied. */
int two_call_output(const Image *image, SamColorImage *target)
{
    if (target == NULL) {
        return SAM_BAD_PARAMETER;
    }
    if (target->imageArray != NULL) {
        if ((long) target->width * target->height < (long) image->width * image->height) {
            return SAM_MEMORY;
        }
        memcpy(target->imageArray, image->pixels, (size_t) image->width * image->height * 4);
    }
    target->width = image->width;
    target->height = image->height;
    return SAM_OK;
}

SAM_API int samResizeC(SamColorImage *source, SamColorImage *target)
{
    int status = image_check(source);
    if (status == SAM_OK) {
        status = image_check(target);
    }
    if (status == SAM_OK) {
        resize_nearest(source->imageArray, source->width, source->height, target->imageArray, target->width, target->height);
    }
    RETURN(status);
}

SAM_API int samCropC(SamColorImage *source, int x, int y, SamColorImage *target, double resizeRatio, int options)
{
    int status = image_check(source);
    if (status == SAM_OK) {
        status = image_check(target);
    }
    if (status == SAM_OK && !(resizeRatio > 0)) {
        status = SAM_BAD_PARAMETER;
    }
    if (status != SAM_OK) {
        RETURN(status);
    }
    for (int ty = 0; ty < target->height; ty++) {
        for (int tx = 0; tx < target->width; tx++) {
            int sx = x + (int) floor(tx / resizeRatio);
            int sy = y + (int) floor(ty / resizeRatio);
            unsigned char *out = target->imageArray + ((size_t) ty * target->width + tx) * 4;
            if (sx < 0 || sy < 0 || sx >= source->width || sy >= source->height) {
                out[0] = out[1] = out[2] = 0;
                out[3] = 255;
            } else {
                memcpy(out, source->imageArray + ((size_t) sy * source->width + sx) * 4, 4);
            }
        }
    }
    RETURN(SAM_OK);
}

static unsigned char clamp255(double value)
{
    return value < 0 ? 0 : value > 255 ? 255 : (unsigned char) lround(value);
}

/* BT.601 YUV to RGBA; mirror flips left-right first, then the image turns clockwise. */
static int convert_yuv(const unsigned char *planeY, const unsigned char *planeU, const unsigned char *planeV, int width, int height,
                       int yRowStride, int uvRowStride, int uvPixelStride, int rotation, int mirror, SamColorImage *target)
{
    if (planeY == NULL || planeU == NULL || planeV == NULL || target == NULL || target->imageArray == NULL) {
        return SAM_BAD_PARAMETER;
    }
    if (width < 1 || height < 1) {
        return SAM_UNSUPPORTED_IMAGE_DIMENSIONS;
    }
    if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
        return SAM_NOT_SUPPORTED;
    }
    int turned = rotation == 90 || rotation == 270;
    int targetWidth = turned ? height : width;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            double luminance = planeY[(size_t) y * yRowStride + x];
            size_t chroma = (size_t) (y / 2) * uvRowStride + (size_t) (x / 2) * uvPixelStride;
            double u = planeU[chroma] - 128.0;
            double v = planeV[chroma] - 128.0;
            int mx = mirror ? width - 1 - x : x;
            int tx = mx, ty = y;
            if (rotation == 90) {
                tx = height - 1 - y;
                ty = mx;
            } else if (rotation == 180) {
                tx = width - 1 - mx;
                ty = height - 1 - y;
            } else if (rotation == 270) {
                tx = y;
                ty = width - 1 - mx;
            }
            unsigned char *out = target->imageArray + ((size_t) ty * targetWidth + tx) * 4;
            out[0] = clamp255(luminance + 1.402 * v);
            out[1] = clamp255(luminance - 0.344 * u - 0.714 * v);
            out[2] = clamp255(luminance + 1.772 * u);
            out[3] = 255;
        }
    }
    target->width = targetWidth;
    target->height = turned ? width : height;
    return SAM_OK;
}

/* Format id 1 is NV21: the Y plane, then V and U interleaved at half resolution. */
SAM_API int samConvertImage(const unsigned char *data, int width, int height, int format, int rotation, int mirror, SamColorImage *target)
{
    if (format != 1) {
        RETURN(SAM_NOT_SUPPORTED);
    }
    if (data == NULL) {
        RETURN(SAM_BAD_PARAMETER);
    }
    const unsigned char *chroma = data + (size_t) width * height;
    int uvRowStride = (width + 1) / 2 * 2;
    RETURN(convert_yuv(data, chroma + 1, chroma, width, height, width, uvRowStride, 2, rotation, mirror, target));
}

SAM_API int samConvertImage_YUV_420_888(const unsigned char *planeY, const unsigned char *planeU, const unsigned char *planeV, int width, int height,
                                        int yRowStride, int uvRowStride, int uvPixelStride, int rotation, int mirror, SamColorImage *target)
{
    RETURN(convert_yuv(planeY, planeU, planeV, width, height, yRowStride, uvRowStride, uvPixelStride, rotation, mirror, target));
}

/* Stretches each of R, G, B from its own min..max to 0..255; info[0..2] minima, info[3..5] maxima. */
SAM_API int samLevelsAdjustment(SamColorImage *image, unsigned char *info, int options)
{
    int status = image_check(image);
    if (status == SAM_OK && info == NULL) {
        status = SAM_BAD_PARAMETER;
    }
    if (status != SAM_OK) {
        RETURN(status);
    }
    size_t count = (size_t) image->width * image->height;
    for (int channel = 0; channel < 3; channel++) {
        int low = 255, high = 0;
        for (size_t i = 0; i < count; i++) {
            int value = image->imageArray[i * 4 + channel];
            low = value < low ? value : low;
            high = value > high ? value : high;
        }
        info[channel] = (unsigned char) low;
        info[channel + 3] = (unsigned char) high;
        for (size_t i = 0; high > low && i < count; i++) {
            unsigned char *value = &image->imageArray[i * 4 + channel];
            *value = (unsigned char) ((*value - low) * 255 / (high - low));
        }
    }
    RETURN(SAM_OK);
}

/* 3x3 sharpen, 5 c - n - s - e - w, on R, G, B; edge pixels repeat themselves outward. */
SAM_API int samSharpenImage(SamColorImage *image, const unsigned char *info, int options)
{
    int status = image_check(image);
    if (status == SAM_OK && info == NULL) {
        status = SAM_BAD_PARAMETER;
    }
    if (status != SAM_OK) {
        RETURN(status);
    }
    int w = image->width, h = image->height;
    size_t size = (size_t) w * h * 4;
    unsigned char *copy = malloc(size);
    if (copy == NULL) {
        RETURN(SAM_MEMORY);
    }
    memcpy(copy, image->imageArray, size);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int n = y > 0 ? y - 1 : y, s = y < h - 1 ? y + 1 : y;
            int west = x > 0 ? x - 1 : x, east = x < w - 1 ? x + 1 : x;
            for (int c = 0; c < 3; c++) {
                int value = 5 * copy[((size_t) y * w + x) * 4 + c] - copy[((size_t) n * w + x) * 4 + c] - copy[((size_t) s * w + x) * 4 + c]
                            - copy[((size_t) y * w + west) * 4 + c] - copy[((size_t) y * w + east) * 4 + c];
                image->imageArray[((size_t) y * w + x) * 4 + c] = clamp255(value);
            }
        }
    }
    free(copy);
    RETURN(SAM_OK);
}

/* Solves n linear equations a x = b (a is n x n, row-major) by Gaussian elimination. */
static int solve(double *a, double *b, int n)
{
    for (int col = 0; col < n; col++) {
        int pivot = col;
        for (int row = col + 1; row < n; row++) {
            if (fabs(a[row * n + col]) > fabs(a[pivot * n + col])) {
                pivot = row;
            }
        }
        if (fabs(a[pivot * n + col]) < 1e-12) {
            return 0;
        }
        for (int k = 0; k < n; k++) {
            double t = a[col * n + k];
            a[col * n + k] = a[pivot * n + k];
            a[pivot * n + k] = t;
        }
        double t = b[col];
        b[col] = b[pivot];
        b[pivot] = t;
        for (int row = 0; row < n; row++) {
            if (row != col) {
                double factor = a[row * n + col] / a[col * n + col];
                for (int k = col; k < n; k++) {
                    a[row * n + k] -= factor * a[col * n + k];
                }
                b[row] -= factor * b[col];
            }
        }
    }
    for (int i = 0; i < n; i++) {
        b[i] /= a[i * n + i];
    }
    return 1;
}

/* The map taking from[] to to[] (4 points for a homography, 3 for an affine map), as 9 coefficients. */
int solve_map(const int from[8], const int to[8], int perspective, double m[9])
{
    double a[64] = { 0 }, b[8];
    int n = perspective ? 8 : 6;
    int points = perspective ? 4 : 3;
    for (int i = 0; i < points; i++) {
        double x = from[2 * i], y = from[2 * i + 1], u = to[2 * i], v = to[2 * i + 1];
        double rowU[8] = { x, y, 1, 0, 0, 0, -u * x, -u * y };
        double rowV[8] = { 0, 0, 0, x, y, 1, -v * x, -v * y };
        memcpy(&a[(2 * i) * n], rowU, sizeof(double) * n);
        memcpy(&a[(2 * i + 1) * n], rowV, sizeof(double) * n);
        b[2 * i] = u;
        b[2 * i + 1] = v;
    }
    if (!solve(a, b, n)) {
        return 0;
    }
    memcpy(m, b, sizeof(double) * n);
    if (!perspective) {
        m[6] = m[7] = 0;
    }
    m[8] = 1;
    return 1;
}

void map_point(const double m[9], double x, double y, double *u, double *v)
{
    double w = m[6] * x + m[7] * y + m[8];
    *u = (m[0] * x + m[1] * y + m[2]) / w;
    *v = (m[3] * x + m[4] * y + m[5]) / w;
}

/* Each target pixel takes the nearest source pixel that the map from outCorners to corners gives. */
void warp(const Image *source, const int corners[8], Image *target, const int outCorners[8], int perspective, uint32_t borderColor)
{
    double m[9];
    int solved = solve_map(outCorners, corners, perspective, m);
    for (int y = 0; y < target->height; y++) {
        for (int x = 0; x < target->width; x++) {
            unsigned char *out = target->pixels + ((size_t) y * target->width + x) * 4;
            double u = -1, v = -1;
            if (solved) {
                map_point(m, x, y, &u, &v);
            }
            long sx = lround(u), sy = lround(v);
            if (sx < 0 || sy < 0 || sx >= source->width || sy >= source->height) {
                out[0] = (unsigned char) (borderColor >> 16);
                out[1] = (unsigned char) (borderColor >> 8);
                out[2] = (unsigned char) borderColor;
                out[3] = (unsigned char) (borderColor >> 24);
            } else {
                memcpy(out, source->pixels + ((size_t) sy * source->width + sx) * 4, 4);
            }
        }
    }
}

static int warp_call(SamColorImage *image, const int *corners, SamColorImage *outImage, const int *outCorners, int perspective, uint32_t borderColor)
{
    int status = image_check(image);
    if (status == SAM_OK) {
        status = image_check(outImage);
    }
    if (status == SAM_OK && (corners == NULL || outCorners == NULL)) {
        status = SAM_BAD_PARAMETER;
    }
    if (status == SAM_OK) {
        Image source = view(image), target = view(outImage);
        warp(&source, corners, &target, outCorners, perspective, borderColor);
    }
    return status;
}

SAM_API int samWarpPerspectiveC(SamColorImage *image, const int *cornerPoints, SamColorImage *outImage, const int *outCornerPoints, int borderColor)
{
    RETURN(warp_call(image, cornerPoints, outImage, outCornerPoints, 1, (uint32_t) borderColor));
}

/* The affine warp has no border colour argument: outside the source it gives opaque black. */
SAM_API int samWarpAffineC(SamColorImage *image, const int *cornerPoints, SamColorImage *outImage, const int *outCornerPoints)
{
    RETURN(warp_call(image, cornerPoints, outImage, outCornerPoints, 0, 0xFF000000u));
}

/* Brightness, sharpness and hotspots, each 0..1000; a non-NULL mask gets 1 on hotspot pixels. */
void image_parameters(const Image *image, int *brightness, int *sharpness, int *hotspots, wchar_t *mask)
{
    int w = image->width, h = image->height;
    double lumaSum = 0, differenceSum = 0;
    long pairs = 0, hot = 0;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            const unsigned char *pixel = image->pixels + ((size_t) y * w + x) * 4;
            int value = luma(pixel);
            lumaSum += value;
            if (x + 1 < w) {
                differenceSum += abs(luma(pixel + 4) - value);
                pairs++;
            }
            if (y + 1 < h) {
                differenceSum += abs(luma(pixel + (size_t) w * 4) - value);
                pairs++;
            }
            if (value >= 250) {
                hot++;
            }
            if (mask != NULL) {
                mask[(size_t) y * w + x] = value >= 250;
            }
        }
    }
    double count = (double) w * h;
    double meanDifference = pairs > 0 ? differenceSum / pairs : 0;
    *brightness = (int) (lumaSum / count * 1000 / 255);
    *sharpness = (int) fmin(meanDifference * 1000 / 64, 1000);
    *hotspots = (int) (hot * 1000 / count);
}

SAM_API int samGetDocumentImageParameters(SamColorImage *rawImage, int *brightness, int *sharpness, int *hotspotsScore, wchar_t *hotspotsMask)
{
    int status = image_check(rawImage);
    if (status == SAM_OK && (brightness == NULL || sharpness == NULL || hotspotsScore == NULL)) {
        status = SAM_BAD_PARAMETER;
    }
    if (status == SAM_OK) {
        Image image = view(rawImage);
        image_parameters(&image, brightness, sharpness, hotspotsScore, hotspotsMask);
    }
    RETURN(status);
}

static double distance(int x0, int y0, int x1, int y1)
{
    return hypot(x1 - x0, y1 - y0);
}

static double polygon_area(const double *points, int count)
{
    double sum = 0;
    for (int i = 0; i < count; i++) {
        int j = (i + 1) % count;
        sum += points[2 * i] * points[2 * j + 1] - points[2 * j] * points[2 * i + 1];
    }
    return fabs(sum) / 2;
}

/* Finds the pixels that differ from the mean colour of the four image corners. */
static int detect(const SamColorImage *rawImage, int options, int maxCandidates, int *corners, int *confidence, double *ratio)
{
    int status = image_check(rawImage);
    if (status != SAM_OK) {
        return status;
    }
    if (corners == NULL || confidence == NULL || ratio == NULL || maxCandidates < 1) {
        return SAM_BAD_PARAMETER;
    }
    int w = rawImage->width, h = rawImage->height;
    const unsigned char *p = rawImage->imageArray;
    size_t cornerIndex[4] = { 0, (size_t) w - 1, (size_t) (h - 1) * w, (size_t) h * w - 1 };
    int background[3] = { 0, 0, 0 };
    for (int c = 0; c < 3; c++) {
        for (int i = 0; i < 4; i++) {
            background[c] += p[cornerIndex[i] * 4 + c];
        }
        background[c] /= 4;
    }
    int step = options == DETECT_SPEED_FAST ? 2 : 1;
    long found = 0;
    /* least x+y, greatest x-y, greatest x+y, greatest y-x */
    int best[4] = { 0 }, point[8] = { 0 };
    for (int y = 0; y < h; y += step) {
        for (int x = 0; x < w; x += step) {
            const unsigned char *pixel = p + ((size_t) y * w + x) * 4;
            if (abs(pixel[0] - background[0]) <= DOCUMENT_COLOR_DISTANCE && abs(pixel[1] - background[1]) <= DOCUMENT_COLOR_DISTANCE
                && abs(pixel[2] - background[2]) <= DOCUMENT_COLOR_DISTANCE) {
                continue;
            }
            int keys[4] = { -(x + y), x - y, x + y, y - x };
            for (int k = 0; k < 4; k++) {
                if (found == 0 || keys[k] > best[k]) {
                    best[k] = keys[k];
                    point[2 * k] = x;
                    point[2 * k + 1] = y;
                }
            }
            found++;
        }
    }
    memcpy(corners, point, sizeof(point));
    *confidence = 0;
    *ratio = 0;
    if (found == 0) {
        return SAM_OK;
    }
    double horizontal = (distance(point[0], point[1], point[2], point[3]) + distance(point[6], point[7], point[4], point[5])) / 2;
    double vertical = (distance(point[0], point[1], point[6], point[7]) + distance(point[2], point[3], point[4], point[5])) / 2;
    double quad[8];
    for (int i = 0; i < 8; i++) {
        quad[i] = point[i];
    }
    double area = fmax(polygon_area(quad, 4), 1);
    *ratio = vertical > 0 ? horizontal / vertical : 0;
    *confidence = (int) fmin((double) found * step * step / area * 1000, 1000);
    return SAM_OK;
}

SAM_API int samDetectDocumentC(SamColorImage *rawImage, int options, int maxCandidates, int *cornerCoordinates, int *confidence, double *documentWidthHeightRatio)
{
    RETURN(detect(rawImage, options, maxCandidates, cornerCoordinates, confidence, documentWidthHeightRatio));
}

SAM_API int samDetectDocumentCWithImageParameters(SamColorImage *rawImage, int options, int maxCandidates, int paramWidth, int paramHeight, int *cornerCoordinates,
                                                  int *confidences, double *documentAspectRatio, int *brightness, int *sharpness, int *hotspotsScore)
{
    int status = detect(rawImage, options, maxCandidates, cornerCoordinates, confidences, documentAspectRatio);
    if (status == SAM_OK && (brightness == NULL || sharpness == NULL || hotspotsScore == NULL)) {
        status = SAM_BAD_PARAMETER;
    }
    if (status == SAM_OK) {
        Image image = view(rawImage);
        image_parameters(&image, brightness, sharpness, hotspotsScore, NULL);
    }
    RETURN(status);
}

/* Clips the polygon to one side of the image rectangle (Sutherland-Hodgman); returns the new count. */
static int clip(const double *in, int count, double *out, int axis, double limit, int keepBelow)
{
    int n = 0;
    for (int i = 0; i < count; i++) {
        const double *a = &in[2 * i], *b = &in[2 * ((i + 1) % count)];
        int aIn = keepBelow ? a[axis] <= limit : a[axis] >= limit;
        int bIn = keepBelow ? b[axis] <= limit : b[axis] >= limit;
        if (aIn) {
            out[2 * n] = a[0];
            out[2 * n + 1] = a[1];
            n++;
        }
        if (aIn != bIn) {
            double t = (limit - a[axis]) / (b[axis] - a[axis]);
            out[2 * n] = a[0] + t * (b[0] - a[0]);
            out[2 * n + 1] = a[1] + t * (b[1] - a[1]);
            n++;
        }
    }
    return n;
}

SAM_API int samGetVisibleDocumentArea(int imageWidth, int imageHeight, const int *cornerPoints, double *visibleArea)
{
    if (cornerPoints == NULL || visibleArea == NULL) {
        RETURN(SAM_BAD_PARAMETER);
    }
    if (imageWidth < 1 || imageHeight < 1) {
        RETURN(SAM_UNSUPPORTED_IMAGE_DIMENSIONS);
    }
    double polygon[32], other[32];
    for (int i = 0; i < 8; i++) {
        polygon[i] = cornerPoints[i];
    }
    double whole = polygon_area(polygon, 4);
    int n = clip(polygon, 4, other, 0, 0, 0);
    n = clip(other, n, polygon, 0, imageWidth, 1);
    n = clip(polygon, n, other, 1, 0, 0);
    n = clip(other, n, polygon, 1, imageHeight, 1);
    double inside = n > 2 ? polygon_area(polygon, n) : 0;
    *visibleArea = whole > 0 ? (inside - (whole - inside)) / whole : 0;
    RETURN(SAM_OK);
}
