/*
 * Copies each template's bytes into its own native memory block and returns the blocks as an array
 * of ByteByReference, in list order, for passing to native code.
 */
package com.bribetra.sam.ocr.connector.document;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;

import java.util.ArrayList;
import java.util.List;

public class TemplateToReferenceConverter {
    /**
     * Private so that the class only serves its static method.
     */
    private TemplateToReferenceConverter() {

    }

     static ByteByReference[] convertTemplatesToReferenceArray(List<Template> sourceTemplates) {
         if (sourceTemplates == null) {
            throw new IllegalArgumentException("'sourceTemplates' must not be null");
        }

        List<ByteByReference> templatesByReference = new ArrayList<>();

        // An empty list yields an empty array. A template with an empty byte array makes the
        // Memory allocation throw.
        sourceTemplates.forEach(sourceTemplate -> {
            Pointer sourceTemplatePointer = new Memory(sourceTemplate.getBytes().length);

            sourceTemplatePointer.write(0, sourceTemplate.getBytes(), 0, sourceTemplate.getBytes().length);
            ByteByReference templateByReference = new ByteByReference();
            templateByReference.setPointer(sourceTemplatePointer);

            templatesByReference.add(templateByReference);
        });


        return templatesByReference.toArray(new ByteByReference[0]);
    }
}
