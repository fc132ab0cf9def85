/*
 * Shortcuts to the host state the plug-in works on: the active project, its active diagram, the
 * selection in the containment tree and on the active diagram.
 */
package com.brinera.omf.omf_core_framework.utils

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element

/**
 * Access to the active project, diagram and selections of the host.
 */
object OMFUtils {

    /** The active project, or null when none is open. */
    @JvmStatic
    fun getProject(): Project? = Application.getInstance().projectsManager.activeProject

    /** The active diagram of the active project, or null when there is no project or no open diagram. */
    @JvmStatic
    fun getActiveDiagram(): DiagramPresentationElement? = getProject()?.getActiveDiagram()

    /** The elements selected in the containment tree of the active project (empty without a project). */
    @JvmStatic
    fun getSelectedBrowserElements(): List<Element> =
        getProject()?.getBrowser()?.getContainmentTree()?.getSelectedElements()?.toList() ?: emptyList()

    /** The symbols selected on the active diagram (empty without an active diagram). */
    @JvmStatic
    fun getSelectedDiagramPresentationElements(): List<PresentationElement> =
        getActiveDiagram()?.selected?.toList() ?: emptyList()

    /**
     * Selects the element with the given [id] in the containment tree of the active project, in
     * place of the current selection; throws when no project is open or no element has that id.
     */
    @JvmStatic
    fun selectElementInContainmentTree(id: String) {
        val project = requireProject()
        val element = project.getElementByID(id) as? Element
            ?: throw IllegalArgumentException("No element for id $id")
        selectElementsInContainmentTree(listOf(element))
    }

    /** Selects [elements] in the containment tree of the active project, in place of the current selection. */
    @JvmStatic
    fun selectElementsInContainmentTree(elements: List<Element>) {
        requireProject().getBrowser().getContainmentTree().setSelectedElements(elements)
    }

    /** The active project; throws IllegalStateException when none is open. */
    internal fun requireProject(): Project = getProject() ?: throw IllegalStateException("No project is open")
}
