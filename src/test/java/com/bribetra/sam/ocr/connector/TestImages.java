/*
 * Builds and reads the RGBA test images the other tests use, four bytes a pixel in red, green,
 * blue, alpha order, rows top to bottom. filled and fill paint rectangles, rgb reads a pixel back
 * without its alpha, turnedClockwise rotates an image a quarter turn, and drawText stamps text
 * from 8-byte glyph records that are loaded once from stubs/glyphs.bin. assertSamError checks both
 * the numeric code and the Name of a call's SamException.
 */
package com.bribetra.sam.ocr.connector;

import com.bribetra.sam.ocr.connector.dto.RawImage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Images the tests draw, with text in the stand-in's glyph set (stubs/glyphs.bin).
 */
public final class TestImages {
    /**
     * Read during class initialization from a path relative to the working directory, so a missing
     * file makes the first use of TestImages fail.
     */
    public static final byte[] GLYPHS = readGlyphs();
    public static final int INK = 0x101010;
    public static final int PAPER = 0xF0F0E0;

    private TestImages() {
    }

    private static byte[] readGlyphs() {
        try {
            return Files.readAllBytes(Path.of("stubs/glyphs.bin"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static RawImage filled(int width, int height, int rgb) {
        // A fresh buffer is all zero, alpha included, so the fill below is what makes every pixel
        // opaque.
        RawImage image = RawImage.of(width, height, new byte[width * height * 4]);
        fill(image, 0, 0, width, height, rgb);
        return image;
    }

    public static void fill(RawImage image, int x, int y, int width, int height, int rgb) {
        // There is no clipping. A px past the width writes into the next row, and a pixel past the
        // last row throws ArrayIndexOutOfBoundsException. For example, pixel (2, 1) of a 4-wide
        // image starts at byte (1 * 4 + 2) * 4 = 24.
        for (int py = y; py < y + height; py++) {
            for (int px = x; px < x + width; px++) {
                int i = (py * image.getWidth() + px) * 4;
                image.getBytes()[i] = (byte) (rgb >> 16);
                image.getBytes()[i + 1] = (byte) (rgb >> 8);
                image.getBytes()[i + 2] = (byte) rgb;
                image.getBytes()[i + 3] = (byte) 255;
            }
        }
    }

    public static int rgb(RawImage image, int x, int y) {
        int i = (y * image.getWidth() + x) * 4;
        byte[] b = image.getBytes();
        // Masking with 0xFF undoes the sign of the Java byte, so a channel of 0xF0 reads as 240
        // rather than -16.
        return (b[i] & 0xFF) << 16 | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF);
    }

    /**
     * Draws each line of text with its top-left at (x, y): a glyph cell is 6 x 9 units of scale
     * pixels, a space is one empty cell.
     */
    public static void drawText(RawImage image, int x, int y, int scale, String text) {
        // String.split drops trailing empty strings, so a text that ends in newlines draws no
        // blank lines after its last line.
        String[] lines = text.split("\n");
        for (int line = 0; line < lines.length; line++) {
            for (int c = 0; c < lines[line].length(); c++) {
                // A character without a record gives -1, and the row loop then draws nothing,
                // leaving its cell empty.
                int record = glyphRecord(lines[line].charAt(c));
                for (int row = 0; record >= 0 && row < 7; row++) {
                    for (int column = 0; column < 5; column++) {
                        // Each of the seven row bytes uses its five low bits, and column 0 tests
                        // the highest of them (0x10).
                        if ((GLYPHS[record + 1 + row] >> (4 - column) & 1) != 0) {
                            // Cells step 6 units across for 5 glyph columns and 9 units down for 7
                            // rows, leaving gaps between them. With scale 3, column 1 of the third
                            // character starts at x + (2 * 6 + 1) * 3 = x + 39.
                            fill(image, x + (c * 6 + column) * scale, y + (line * 9 + row) * scale, scale, scale, INK);
                        }
                    }
                }
            }
        }
    }

    private static int glyphRecord(char character) {
        // The scan steps record by record and stops at the first record whose character byte is 0,
        // so the table must end with one. The char is compared with a signed byte, so only
        // characters 0 to 127 can match.
        for (int i = 0; GLYPHS[i] != 0; i += 8) {
            if (GLYPHS[i] == character) {
                return i;
            }
        }
        return -1;
    }

    public static RawImage turnedClockwise(RawImage image) {
        int w = image.getWidth(), h = image.getHeight();
        RawImage turned = RawImage.of(h, w, new byte[w * h * 4]);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixel (x, y) goes to column h - 1 - y, row x of the h-wide result. In a 4 x 2
                // image, (0, 0) lands at (1, 0) and (3, 1) lands at (0, 3).
                System.arraycopy(image.getBytes(), (y * w + x) * 4, turned.getBytes(), (x * h + (h - 1 - y)) * 4, 4);
            }
        }
        return turned;
    }

    /**
     * Asserts that the call fails with SamException whose ErrorCode holds the code and its Name.
     */
    public static SamException assertSamError(int code, String name, Executable call) {
        SamException e = assertThrows(SamException.class, call);
        assertEquals(code, e.getErrorCode().getCode());
        // Name.valueOf throws IllegalArgumentException for a name string that is not a constant,
        // so a misspelt name fails the test instead of passing it.
        assertEquals(ErrorCode.Name.valueOf(name), e.getErrorCode().getName());
        return e;
    }
}
