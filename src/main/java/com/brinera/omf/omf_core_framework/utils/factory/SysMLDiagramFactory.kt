/*
 * Creates and opens SysML diagrams in the host. list names the diagram types that create accepts,
 * create makes a diagram of one of those types under an owner (inside the caller's session), names
 * it and opens it, and open shows an existing diagram in the host and returns its presentation.
 */
package com.brinera.omf.omf_core_framework.utils.factory

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.uml.BaseElement
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element

/**
 * Creates and opens the SysML diagrams that the plug-in's diagram tools work on.
 */
object SysMLDiagramFactory {
    /** Host type names of the diagrams [create] makes, in the order [list] gives them. */
    private val TYPES = listOf(
        "SysML Internal Block Diagram",
        "SysML State Machine Diagram",
        "SysML Block Definition Diagram",
    )

    /** The diagram type names [create] accepts. */
    fun list(): List<String> = TYPES

    /**
     * Open [diagram] in the host and return its presentation element.
     *
     * @throws IllegalStateException when the diagram belongs to no open project.
     */
    fun open(diagram: Diagram): DiagramPresentationElement? {
        val project = Project.getProject(diagram as BaseElement)
            ?: throw IllegalStateException("Diagram is not attached to a project")
        val diagramPe = project.getDiagram(diagram)
        diagramPe?.open()
        return diagramPe
    }

    /**
     * Create a diagram of [type] (one of [list], case ignored) under [owner], name it [name] when
     * given, open it and return it. Must run inside a session.
     *
     * @throws IllegalArgumentException when [type] is not one of [list].
     */
    fun create(type: String, owner: Element, name: String?): Diagram {
        val typeName = TYPES.firstOrNull { it.equals(type.trim(), ignoreCase = true) }
            ?: throw IllegalArgumentException("Unknown diagram type '$type', expected one of $TYPES")
        val diagram = ModelElementsManager.getInstance().createDiagram(typeName, owner)
        if (name != null) {
            diagram.name = name
        }
        open(diagram)
        return diagram
    }
}
