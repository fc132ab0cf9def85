/*
 * Plain stand-in of the host tool's API (not the host itself): a project's browser and its
 * containment tree, reduced to the tree's selection.
 */
package com.nomagic.magicdraw.ui.browser

import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element

/** The browser of a project. */
class Browser internal constructor(project: Project) {
    private val tree = ContainmentTree(project)

    /** The containment tree. */
    fun getContainmentTree(): ContainmentTree = tree
}

/** The containment tree of a project's browser: which model elements are selected. */
class ContainmentTree internal constructor(
    /** The project the tree shows. */
    val project: Project,
) {
    private var selected: List<Element> = emptyList()

    /** The selected elements (removed elements left out). */
    @Synchronized
    fun getSelectedElements(): List<Element> = selected.filter { !it.isInvalid }

    /** Property form of [getSelectedElements]. */
    val selectedElements: List<Element>
        @JvmName("selectedElementsProperty") get() = getSelectedElements()

    /** Selects [elements]. */
    @Synchronized
    fun setSelectedElements(elements: List<Element>) {
        selected = elements.toList()
    }
}
