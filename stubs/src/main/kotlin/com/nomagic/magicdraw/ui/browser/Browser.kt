/*
 * Plain stand-in of the host tool's API (not the host itself): a project's browser and its
 * containment tree, reduced to the tree's selection and its listeners.
 */
package com.nomagic.magicdraw.ui.browser

import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element

/** The browser of a project. */
class Browser internal constructor(project: Project) {
    private val tree = ContainmentTree(project)

    /** The containment tree. */
    fun getContainmentTree(): ContainmentTree = tree

    /** Property form of [getContainmentTree]. */
    val containmentTree: ContainmentTree
        @JvmName("containmentTreeProperty") get() = tree
}

/** The containment tree of a project's browser: which model elements are selected. */
class ContainmentTree internal constructor(
    /** The project the tree shows. */
    val project: Project,
) {
    private var selected: List<Element> = emptyList()
    private val listeners = ArrayList<Runnable>()

    /** The selected elements (removed elements left out). */
    @Synchronized
    fun getSelectedElements(): List<Element> = selected.filter { !it.isInvalid }

    /** Property form of [getSelectedElements]. */
    val selectedElements: List<Element>
        @JvmName("selectedElementsProperty") get() = getSelectedElements()

    /** Selects [elements] and notifies the selection listeners. */
    fun setSelectedElements(elements: List<Element>) {
        val toNotify = synchronized(this) {
            selected = elements.toList()
            listeners.toList()
        }
        toNotify.forEach { it.run() }
    }

    /** Adds a listener run after each selection change. */
    @Synchronized
    fun addSelectionListener(listener: Runnable) {
        listeners.add(listener)
    }

    /** Removes a selection listener. */
    @Synchronized
    fun removeSelectionListener(listener: Runnable) {
        listeners.remove(listener)
    }
}
