package com.bribetra.sam.ocr.connector.document

import com.bribetra.sam.ocr.connector.jnawrapper.document.SamDocumentLibrary
import com.bribetra.sam.ocr.connector.jnawrapper.document.SamDocumentLibraryAdapter
import com.sun.jna.Native

object DocumentDetectorFactory  {
    /**
     * Base name only. JNA adds the platform prefix and suffix when it looks up the file.
     */
    private val DEFAULT_LIBRARY_NAME = "sam"

    /**
     * Creating Sam document detector with default library
     *
     * @return SamDocumentDetector instance
     */
    @JvmStatic
    fun create(): DocumentDetector {
        return create(DEFAULT_LIBRARY_NAME)
    }

    /**
     * Creating Sam document detector with specific library
     *
     * @param libraryName Specifies name of the library without lib prefix and .so/dll suffix (sam, sam64, for example)
     * @return SamDocumentDetector instance
     */
    @JvmStatic
    fun create(libraryName: String): DocumentDetector {
        // JNA maps the name to a platform file, such as libsam.so or sam.dll. It throws
        // UnsatisfiedLinkError if that file cannot be found on the library path.
        val samDocumentLibrary = Native.load(libraryName, SamDocumentLibrary::class.java)
        val samDocumentLibraryAdapter = SamDocumentLibraryAdapter(samDocumentLibrary)
        return SamDocumentDetector(samDocumentLibraryAdapter)
    }
}
