/*
 * Three version numbers held as an immutable value; ReadCard prints them as major.minor.patch.
 */
package com.bribetra.sam.ocr.connector.dto;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Version numbers reported by the native library.
 */
public final class Version {
    private final int major;
    private final int minor;
    private final int patch;

    /**
     * Public and unchecked, so any int, including a negative one, is accepted.
     */
    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
