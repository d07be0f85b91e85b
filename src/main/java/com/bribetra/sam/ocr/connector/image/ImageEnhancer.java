/*
 * Two-step enhancement contract: adjustLevels returns an adjusted image together with info bytes,
 * which sharpenImage then takes alongside an image.
 */
package com.bribetra.sam.ocr.connector.image;

import com.bribetra.sam.ocr.connector.dto.EnhancedImage;
import com.bribetra.sam.ocr.connector.dto.RawImage;

import org.jetbrains.annotations.NotNull;

public interface ImageEnhancer {

    @NotNull
    EnhancedImage adjustLevels(@NotNull RawImage rawImage);

    @NotNull
    RawImage sharpenImage(@NotNull RawImage rawImage, @NotNull byte[] info);
}
