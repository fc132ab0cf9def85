/*
 * Shows parts, ports and connectors on one diagram and remembers every symbol it showed. Parts go
 * into the diagram frame, ports onto each symbol of the part they are reached through (or onto the
 * frame for a block's own ports), and the connectors among the remembered symbols are drawn as
 * paths. A symbol that already shows the element in that place is reused. Its public methods are
 * also the MCP "layout" category; they change the diagram, so they run inside a session.
 */
package com.brinera.omf.omf_core_framework.utils.utils.diagrams

import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

/**
 * Fills [diagramPe] with the symbols of parts and ports and the paths between them.
 */
class LayoutManager(private val diagramPe: DiagramPresentationElement) {
    /**
     * Every symbol shown or reused by this manager, in the order it was reached, each once.
     * A field rather than a getter, so it is not offered as an MCP call.
     */
    @JvmField
    val allDisplayedElements: MutableCollection<PresentationElement?> = LinkedHashSet()

    /** Show [part] inside the diagram frame (on the diagram when it has no frame). */
    fun refreshPart(part: Property) {
        allDisplayedElements.add(InternalDiagramManagement.showIn(part, InternalDiagramManagement.contentOf(diagramPe)))
    }

    /**
     * Show the ports owned by [type] on every symbol of [viaPart]; with no [viaPart], on the
     * diagram frame, as the ports of the diagram's own block.
     */
    fun refreshAllPorts(type: Class, viaPart: Property?) {
        val hosts = if (viaPart == null) {
            listOf(InternalDiagramManagement.contentOf(diagramPe))
        } else {
            InternalDiagramManagement.symbolsOf(viaPart, diagramPe)
        }
        val ports = type.ownedElement.filterIsInstance<Port>()
        hosts.forEach { host ->
            ports.forEach { allDisplayedElements.add(InternalDiagramManagement.showIn(it, host)) }
        }
    }

    /** Draw the connectors of the elements shown by [shapes] as paths (see [InternalDiagramManagement.displayPath]). */
    fun displayAllPaths(shapes: List<PresentationElement>) {
        InternalDiagramManagement.displayPath(shapes)
    }
}
