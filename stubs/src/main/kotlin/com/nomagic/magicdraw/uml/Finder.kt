/*
 * Plain stand-in of the host tool's API (not the host itself): searches of the model tree by
 * type and by name.
 */
package com.nomagic.magicdraw.uml

import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement

/** Entry points of the model searches. */
object Finder {
    /** A search for elements of given types anywhere in a project. */
    @JvmStatic
    fun byTypeRecursively(): ByTypeRecursivelyFinder = ByTypeRecursivelyFinder

    /** A search for all named elements of given types with a given name under a root. */
    @JvmStatic
    fun <T> byNameAllRecursively(): ByNameAllRecursivelyFinder<T> = ByNameAllRecursivelyFinder()

    /** Searches a project's whole model for elements that are instances of given types (subtypes included). */
    object ByTypeRecursivelyFinder {
        /** All live elements of [project] that are instances of [type], in model order. */
        fun <T> find(project: Project, type: java.lang.Class<T>): List<T> =
            project.allElements().filter { type.isInstance(it) }.map { type.cast(it) }

        /** All live elements of [project] that are instances of any of [types], in model order. */
        @Suppress("UNCHECKED_CAST")
        fun <T> find(project: Project, types: Array<out java.lang.Class<*>>): List<T> =
            project.allElements().filter { e -> types.any { it.isInstance(e) } }.map { it as T }

        /** [root] and its descendants that are instances of any of [types]. */
        @Suppress("UNCHECKED_CAST")
        fun <T> find(root: Element, types: Array<out java.lang.Class<*>>): List<T> =
            root.selfAndDescendants().filter { e -> types.any { it.isInstance(e) } }.map { it as T }
    }

    /** Searches under a root for named elements of given types. */
    class ByNameAllRecursivelyFinder<T> internal constructor() {
        /** [root] and its descendants that are instances of any of [types] and are named [name]. */
        @Suppress("UNCHECKED_CAST")
        fun find(root: Element, types: Array<out java.lang.Class<*>>, name: String): Collection<T> =
            root.selfAndDescendants()
                .filter { e -> types.any { it.isInstance(e) } && (e as? NamedElement)?.name == name }
                .map { it as T }
    }
}
