/*
 * Plain stand-in of the host tool's API (not the host itself): creates image elements from files.
 */
package com.nomagic.uml2.ext.jmi.helpers

import com.nomagic.uml2.ext.magicdraw.mdprofiles.Image
import com.nomagic.uml2.impl.ElementsFactory
import java.io.File
import java.util.Base64

/** Internal model helpers of the host. */
object ModelHelperInternal {
    /**
     * A new image holding the first readable file of [files] (Base64 content, the file's path as
     * location and its extension as format), or null when none can be read.
     */
    @JvmStatic
    fun createImage(factory: ElementsFactory, files: List<File>): Image? {
        val file = files.firstOrNull { it.isFile } ?: return null
        val image = factory.createImageInstance()
        image.content = Base64.getEncoder().encodeToString(file.readBytes())
        image.location = file.absolutePath
        image.format = file.extension.lowercase()
        return image
    }
}
