/*
 * Plain stand-in of the host tool's API (not the host itself): adds, removes and creates model
 * elements; each change is an undo/redo step of the open session.
 */
package com.nomagic.magicdraw.openapi.uml

import com.dassault_systemes.modeler.foundation.model.ModelElement
import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd
import org.eclipse.emf.ecore.util.EcoreUtil

/** Model element operations. */
class ModelElementsManager private constructor() {
    /** Puts [element] under [owner]; throws when [owner] is read-only. */
    fun addElement(element: Element, owner: Element) {
        if (!owner.isEditable) throw ReadOnlyElementException(owner)
        element.owner = owner
    }

    /**
     * Removes [element] (and what it owns) from the model: it is detached from its owner and
     * becomes invalid; connectors attached to it by an end's role go with it. Throws when
     * [element] is read-only.
     */
    fun removeElement(element: Element) {
        if (!element.isEditable) throw ReadOnlyElementException(element)
        val removed = element.selfAndDescendants().toSet()
        val project = Project.getProject(element)
        project?.allElements()?.filterIsInstance<ConnectorEnd>()
            ?.filter { end -> end.role.let { it != null && it in removed } && end !in removed }
            ?.mapNotNull { it.owner }?.distinct()
            ?.forEach { removeElement(it) }
        element.owner = null
        element.setInvalid(true)
    }

    /** Removes a SysML v2 element from its model (EMF delete, references cleared). */
    fun removeElement(element: ModelElement) {
        EcoreUtil.delete(element, true)
    }

    /** Creates a diagram of type [type] (e.g. "SysML Internal Block Diagram") owned by [parent]. */
    fun createDiagram(type: String, parent: Element): Diagram {
        if (!parent.isEditable) throw ReadOnlyElementException(parent)
        val project = Project.getProject(parent) ?: error("Element is not in a project")
        val diagram = project.elementsFactory.createDiagramInstance()
        diagram.typeName = type
        diagram.owner = parent
        return diagram
    }

    companion object {
        private val instance = ModelElementsManager()

        /** The model elements manager. */
        @JvmStatic
        fun getInstance(): ModelElementsManager = instance
    }
}
