/*
 * Maps a raw integer error code from the native adapter to a named category while keeping the raw
 * value; SamException builds one for each wrapped failure through of, and codes with no named
 * entry fall back to UNKNOWN.
 */
package com.bribetra.sam.ocr.connector;

public class ErrorCode {

    enum Name {
        INTERNAL_ERROR(1),
        MEMORY(2),
        FILE_IO(3),
        INVALID_DATA(4),
        BAD_PARAMETER(5),
        NOT_SUPPORTED(8),
        NOT_INITIALIZED(10),
        UNSUPPORTED_IMAGE_DIMENSIONS(11),
        TEMPLATE_NOT_FINALIZED(12),
        MISSING_DATA(13),
        UNKNOWN(null);

        private final Integer code;

        Name(Integer code) {
            this.code = code;
        }

        /**
         * Scans the constants in order; the null check skips UNKNOWN, so UNKNOWN is only returned
         * as the fallback. Example: 8 gives NOT_SUPPORTED, while 6 gives UNKNOWN.
         */
        private static Name of(int code) {
            for (Name name : values()) {
                if (name.code != null && name.code == code) {
                    return name;
                }
            }

            return UNKNOWN;
        }
    }

    private final int code;

    private final Name name;

    private ErrorCode(int code, Name name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public Name getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ErrorCode{" +
                "code=" + code +
                ", name=" + name +
                '}';
    }

    public static ErrorCode of(int code) {
        Name name = Name.of(code);

        return new ErrorCode(code, name);
    }
}
