/*
 * Calls SamDocumentLibraryAdapter methods directly on the natively loaded library, as a caller
 * would, passing template bytes through JNA memory. One test checks corner rescaling. The other
 * checks that alignment and matching templates are accepted only in their own calls, using a model
 * prepared before those calls and finalized after them.
 */
package com.bribetra.sam.ocr.connector.jnawrapper.document;

import com.bribetra.sam.ocr.connector.document.SamDocument;
import com.bribetra.sam.ocr.connector.document.Template;
import com.bribetra.sam.ocr.connector.document.Templates;
import com.bribetra.sam.ocr.connector.jnawrapper.SamJnaWrapperException;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.bribetra.sam.ocr.connector.TestImages.filled;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The adapter calls that no other class of the library makes, run as a caller would.
 */
class AdapterOnlyCallsTest {
    /**
     * JUnit creates a new instance for each test method by default, so each test loads the library
     * through its own adapter.
     */
    private final SamDocumentLibraryAdapter adapter = new SamDocumentLibraryAdapter(Native.load("sam", SamDocumentLibrary.class));

    /**
     * Copies the template bytes into native memory of exactly their length.
     */
    private static Memory memoryOf(Template template) {
        Memory memory = new Memory(template.getBytes().length);
        memory.write(0, template.getBytes(), 0, template.getBytes().length);
        return memory;
    }

    @Test
    void rescalesCornerPoints() {
        int[] rescaled = new int[8];

        // Each coordinate is multiplied by 1.5; the last y, 41, gives 61.5 and comes back as 62.
        adapter.samRescaleCornerPoints(new int[]{10, 20, 30, 20, 30, 40, 10, 41}, rescaled, 1.5);

        assertArrayEquals(new int[]{15, 30, 45, 30, 45, 60, 15, 62}, rescaled);
    }

    @Test
    void templatesGiveTheirRatioAndMatchingTemplatesGoToAModel() {
        Templates templates = SamDocument.getInstance().createTemplates(null, filled(300, 200, 0xE0E0E0), List.of());
        DoubleByReference ratio = new DoubleByReference();

        // The 300 x 200 card gives an aspect ratio of 1.5.
        adapter.samGetAlignmentTemplateAspectRatio(memoryOf(templates.getAlignmentTemplate()), ratio);
        assertEquals(1.5, ratio.getValue());
        Memory matching = memoryOf(templates.getMatchingTemplates().get(0));
        // A matching template passed where an alignment template is expected fails with error code
        // 4, and the reverse swap below fails the same way.
        assertEquals(4, assertThrows(SamJnaWrapperException.class, () -> adapter.samGetAlignmentTemplateAspectRatio(matching, ratio)).getErrorCode());

        PointerByReference model = new PointerByReference();
        // The prepared model's pointer is written into the reference, and the model is finalized
        // at the end of the test.
        adapter.samPrepareDocumentModel(model, 1200, 0);
        adapter.samSetDocumentMatchingTemplate(model.getValue(), matching);
        Memory alignment = memoryOf(templates.getAlignmentTemplate());
        assertEquals(4, assertThrows(SamJnaWrapperException.class, () -> adapter.samSetDocumentMatchingTemplate(model.getValue(), alignment)).getErrorCode());
        adapter.samFinalizeDocumentModel(model.getValue());
    }
}
