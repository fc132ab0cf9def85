/*
 * Plain stand-in of the host tool's API (not the host itself): the custom image shown for an
 * element.
 */
package com.nomagic.uml2.ext.jmi.helpers

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Image

/** Reads and sets an element's custom image. */
object ElementImageHelper {
    /** Sets (or with null clears) the custom image of [element]. */
    @JvmStatic
    fun setCustomImageInformation(element: Element, image: Image?) {
        element.customImage = image
    }

    /** The custom image of [element] (content, location, format), or null. */
    @JvmStatic
    fun getCustomImageInformation(element: Element): Image? = element.customImage
}
