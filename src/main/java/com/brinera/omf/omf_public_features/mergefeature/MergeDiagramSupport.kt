/*
 * Updates one diagram after a port merge. It first clears the shapes of the removed ports and of
 * the refactored connectors. It then collects shapes for the surviving port on every Part shape
 * typed by the port's owning block. On that block's own diagram it adds a direct shape when none
 * exists, and it also adds the nested port shapes. The whole collected set is passed to
 * InternalDiagramManagement.displayPath.
 */
package com.brinera.omf.omf_public_features.mergefeature

import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.shapes.PartView
import com.nomagic.magicdraw.uml.symbols.shapes.PortView
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.brinera.omf.omf_core_framework.utils.utils.diagrams.InternalDiagramManagement
import java.util.stream.Collectors

/**
 * Shared post-merge diagram cleanup for merged ports.
 * Removes retired port graphics and reattaches the survivor to hosting Part shapes.
 */
internal object MergeDiagramSupport {

    /**
     * A null diagram makes the whole call a no-op, so callers need no null check of their own.
     */
    fun refreshAfterPortMerge(
            diagram: DiagramPresentationElement?,
            removedPorts: List<Port>,
            survivor: Port,
            refactoredConnectors: Collection<Connector>,
    ) {
        if (diagram == null) return
        // The survivor's owner is read once here; findHostPartViews matches Part types against
        // this same owner, so both steps agree on which block hosts the port.
        val parentBlock = survivor.owner

        // Removed ports and refactored connectors are cleared from the diagram before any shape
        // for the survivor is collected.
        for (removed in removedPorts) {
            InternalDiagramManagement.deleteRepresentationElement(removed, diagram)
        }
        for (connector in refactoredConnectors) {
            InternalDiagramManagement.deleteRepresentationElement(connector, diagram)
        }

        val toShow = ArrayList<PresentationElement>()
        // Each matching Part shape gets the survivor refreshed on it; refreshSinglePort receives
        // the part element and the underlying diagram, not the shape.
        for (partView in findHostPartViews(diagram, survivor)) {
            val part = partView.element as Property
            toShow += InternalDiagramManagement.refreshSinglePort(survivor, part, diagram.diagram)
        }

        // On the owning block's own diagram, show the survivor directly when it has no view yet;
        // a failure to create the shape is ignored.
        if (diagram.diagram.owner == parentBlock &&
                portViews(diagram, survivor).isEmpty()) {
            runCatching {
                toShow.add(PresentationElementsManager.getInstance().createShapeElement(survivor, diagram))
            }
        }

        // Show the survivor's nested ports as well.
        toShow += InternalDiagramManagement.displayAllNestedPortRecursively(survivor, diagram)

        // The LinkedHashSet drops shapes that were returned above and then found again by
        // portViews, while keeping the order in which they were collected.
        val displayed = LinkedHashSet(toShow)
        displayed.addAll(portViews(diagram, survivor))
        InternalDiagramManagement.displayPath(displayed)
    }

    /**
     * Collects the PortView shapes for the port into a list; an empty list is what triggers
     * creating a direct shape on the owning block's diagram.
     */
    private fun portViews(diagram: DiagramPresentationElement, port: Port): List<PresentationElement> =
            diagram.findPresentationElementsForPathConnecting(port, PortView::class.java).collect(Collectors.toList())

    /**
     * Matches Part shapes whose part is typed by the port's owner, so every usage of the owning
     * block on this diagram counts as a host.
     */
    private fun findHostPartViews(diagram: DiagramPresentationElement, port: Port): List<PresentationElement> {
        val parentBlock = port.owner
        return InternalDiagramManagement.descendants(diagram)
                .filterIsInstance<PartView>()
                .filter { (it.element as? Property)?.type == parentBlock }
    }
}
