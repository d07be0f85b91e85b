package com.bribetra.sam.ocr.connector.document

import com.bribetra.sam.ocr.connector.image.ImageConverter
import com.bribetra.sam.ocr.connector.image.SamImageConverter
import com.bribetra.sam.ocr.connector.jnawrapper.SamCommonLibraryAdapter
import com.bribetra.sam.ocr.connector.jnawrapper.document.SamDocumentLibrary
import com.sun.jna.Native

/**
 * Each create call loads the native library itself and wraps it for image conversion.
 */
object ImageConverterFactory {
    private val DEFAULT_LIBRARY_NAME = "sam"

    /**
     *  Creating Sam ImageConverter with default library
     *
     * @return SamImageConverter instance
     */
    @JvmStatic
    fun create(): ImageConverter {
        return create(DEFAULT_LIBRARY_NAME)
    }

    /**
     *  Creating Sam ImageConverter with specific library
     *
     * @param libraryName Specifies name of the library without lib prefix and .so/dll suffix (sam, sam64, for example)
     * @return SamImageConverter instance
     */
    @JvmStatic
    fun create(libraryName: String): ImageConverter {
        // This binds the full document interface. The common adapter needs only its SamLibrary
        // part, which SamDocumentLibrary extends.
        val samDocumentLibrary = Native.load(libraryName, SamDocumentLibrary::class.java)
        val samCommonLibraryAdapter = SamCommonLibraryAdapter(samDocumentLibrary)
        return SamImageConverter(samCommonLibraryAdapter)
    }
}
