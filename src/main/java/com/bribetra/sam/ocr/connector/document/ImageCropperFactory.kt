package com.bribetra.sam.ocr.connector.document

import com.bribetra.sam.ocr.connector.image.ImageCropper
import com.bribetra.sam.ocr.connector.image.SamImageCropper
import com.bribetra.sam.ocr.connector.jnawrapper.SamCommonLibraryAdapter
import com.bribetra.sam.ocr.connector.jnawrapper.document.SamDocumentLibrary
import com.sun.jna.Native

/**
 * Each create call loads the native library itself and wraps it for image cropping.
 */
object ImageCropperFactory {
    private val DEFAULT_LIBRARY_NAME = "sam"

    /**
     *  Creating Sam ImageCropper with default library
     *
     * @return SamImageCropper instance
     */
    @JvmStatic
    fun create(): ImageCropper {
        return create(DEFAULT_LIBRARY_NAME)
    }

    /**
     *  Creating Sam ImageCropper with specific library
     *
     * @param libraryName Specifies name of the library without lib prefix and .so/dll suffix (sam, sam64, for example)
     * @return SamImageCropper instance
     */
    @JvmStatic
    fun create(libraryName: String): ImageCropper {
        // This binds the full document interface. The common adapter needs only its SamLibrary
        // part, which SamDocumentLibrary extends.
        val samDocumentLibrary = Native.load(libraryName, SamDocumentLibrary::class.java)
        val samCommonLibraryAdapter = SamCommonLibraryAdapter(samDocumentLibrary)
        return SamImageCropper(samCommonLibraryAdapter)
    }
}
