/*
 * Plain stand-in of the host tool's profile API (not the host itself): reads and writes the tag
 * values of stereotypes applied to elements, by tag property, through StereotypesHelper.
 */
package com.nomagic.magicdraw.uml2

import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype

/** Tag values by tag property. */
object Profiles {
    /**
     * Sets tag [property] of [stereotype] on [element] to [value] (a list gives several values, null
     * none), on the applied stereotype specialising [stereotype] if there is one, else applying it.
     */
    @JvmStatic
    fun setValue(element: Element, stereotype: Stereotype?, property: Property?, value: Any?) {
        requireNotNull(stereotype) { "No stereotype" }
        val tag = requireNotNull(property) { "No tag of stereotype ${stereotype.name}" }
        val applied = element.appliedStereotype.firstOrNull { StereotypesHelper.isDerived(it, stereotype) } ?: stereotype
        StereotypesHelper.setStereotypePropertyValue(element, applied, tag.name, value)
    }

    /** Removes every value of tag [property] on [element]. */
    @JvmStatic
    fun clearValue(element: Element, property: Property?) {
        carriers(element, property).forEach { StereotypesHelper.setStereotypePropertyValue(element, it, property!!.name, null) }
    }

    /** The values of tag [property] on [element] (empty when not set). */
    @JvmStatic
    fun getValue(element: Element, property: Property?): List<Any?> =
        carriers(element, property).map { StereotypesHelper.getStereotypePropertyValue(element, it, property!!.name) }
            .firstOrNull { it.isNotEmpty() }.orEmpty()

    /** The first value of tag [property] on [element], or null. */
    @JvmStatic
    fun getFirstValue(element: Element, property: Property?): Any? = getValue(element, property).firstOrNull()

    /** The stereotypes applied to [element] that own [property] or specialise its owner. */
    private fun carriers(element: Element, property: Property?): List<Stereotype> {
        val owner = property?.owner as? Stereotype ?: return emptyList()
        return element.appliedStereotype.filter { StereotypesHelper.isDerived(it, owner) }
    }
}
