/*
 * Holds three quality measures of an image. The constructor, reached only through of, confines
 * each one to 0.0..1.0.
 */
package com.bribetra.sam.ocr.connector.dto;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public final class ImageParameters {

    /**
     * The image brightness. Values range from 0.0 to 1.0.
     * */
    private final double brightness;

    /**
     * The image sharpness. Values range from 0.0 to 1.0.
     * */
    private final double sharpness;

    /**
     * Score of the image hotspots. Values range from 0.0 to 1.0.
     */
    private final double hotspotsScore;

    private ImageParameters(double brightness, double sharpness, double hotspotsScore) {
        // Double.compare orders NaN above every value and -0.0 below 0.0, so both NaN and -0.0 are
        // rejected here, while exactly 0.0 and 1.0 pass. The two checks below behave the same way.
        if (Double.compare(brightness, 0) < 0 || Double.compare(brightness, 1) > 0) {
            throw new IllegalArgumentException("'brightness' must be in the range 0.0..1.0");
        }
        if (Double.compare(sharpness, 0) < 0 || Double.compare(sharpness, 1) > 0) {
            throw new IllegalArgumentException("'sharpness' must be in the range 0.0..1.0");
        }
        if (Double.compare(hotspotsScore, 0) < 0 || Double.compare(hotspotsScore, 1) > 0) {
            throw new IllegalArgumentException("'hotspotsScore' must be in the range 0.0..1.0");
        }

        this.brightness = brightness;
        this.sharpness = sharpness;
        this.hotspotsScore = hotspotsScore;
    }

    public static ImageParameters of(double brightness, double sharpness, double hotspotsScore) {
        return new ImageParameters(brightness, sharpness, hotspotsScore);
    }

    public double getBrightness() {
        return brightness;
    }

    public double getSharpness() {
        return sharpness;
    }

    public double getHotspotsScore() {
        return hotspotsScore;
    }

    @Override
    public String toString() {
        // Builds the text by reflection in short-prefix style, e.g.
        // ImageParameters[brightness=0.5,sharpness=0.8,hotspotsScore=0.1], so any new field
        // appears without editing this method.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
