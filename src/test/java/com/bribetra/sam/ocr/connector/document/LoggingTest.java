/*
 * Checks, in a fixed order, that getInstance fails with code 3, FILE_IO, when the log file's
 * folder does not exist. The next getInstance, at DEBUG severity with a log file in an existing
 * folder, then succeeds. The test then calls getVersion and expects version 0.1.0 plus a log line
 * recording that samGetVersion returned 0. The order annotations matter because the second test
 * relies on the first call having failed.
 */
package com.bribetra.sam.ocr.connector.document;

import com.bribetra.sam.ocr.connector.LoggerSeverity;
import com.bribetra.sam.ocr.connector.dto.Version;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.bribetra.sam.ocr.connector.TestImages.assertSamError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The first getInstance fails, so the singleton is made by the second, at the most verbose severity.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoggingTest {
    @TempDir
    static Path folder;

    @Test
    @Order(1)
    void logFileInAMissingFolderFailsWithFileIo() {
        // The "missing" folder is never created, so the log file cannot be opened.
        String missing = folder.resolve("missing").resolve("sam.log").toString();
        assertSamError(3, "FILE_IO", () -> SamDocument.getInstance(false, LoggerSeverity.DEBUG, missing));
    }

    @Test
    @Order(2)
    void debugLogsTheCallsThatFollowAndVersionComesBack() throws Exception {
        Path log = folder.resolve("sam.log");
        SamDocument sam = SamDocument.getInstance(false, LoggerSeverity.DEBUG, log.toString());

        Version version = sam.getVersion();

        assertEquals(0, version.getMajor());
        assertEquals(1, version.getMinor());
        assertEquals(0, version.getPatch());
        // The log is read after getVersion, so the line must come from a call made after DEBUG
        // logging was set.
        assertTrue(Files.readString(log).contains("samGetVersion returned 0"));
    }
}
