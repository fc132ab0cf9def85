/*
 * Helpers for comparing model elements; toQualifiedName writes an element's qualified name
 * ("Model::Package::Block"), the key under which elements are compared and looked up.
 */
package com.brinera.omf.omf_core_framework.model_comparators.comparison.helpers

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement

/**
 * Element comparison helpers.
 */
object ComparatorUtils {

    private const val SEPARATOR = "::"

    /**
     * Appends the qualified name of [element] to [out]: the names of its named owners from the
     * root down to the element itself, joined by "::". Owners without a name add nothing.
     */
    @JvmStatic
    fun toQualifiedName(element: Element, out: StringBuilder) {
        val names = ArrayDeque<String>()
        var current: Element? = element
        while (current != null) {
            (current as? NamedElement)?.name?.takeIf { it.isNotEmpty() }?.let { names.addFirst(it) }
            current = current.owner
        }
        out.append(names.joinToString(SEPARATOR))
    }
}
