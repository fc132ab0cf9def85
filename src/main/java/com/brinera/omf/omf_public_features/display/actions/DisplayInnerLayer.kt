/*
 * Offers a Display Inner Layer command on diagrams. For each selected part shown on the diagram it
 * shows, inside every symbol of that part, the parts of the part's type with their ports, puts the
 * type's own ports on the part's symbol, and draws the connectors among them. The new inner part
 * symbols are then laid out, moved to the host symbol's top-left corner and the host grown to hold
 * them; last, the grown hosts are laid out again among the symbols beside them.
 */
package com.brinera.omf.omf_public_features.display.actions

import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.shapes.PortView
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.brinera.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction
import com.brinera.omf.omf_core_framework.utils.OMFUtils
import com.brinera.omf.omf_core_framework.utils.profile.Profile
import com.brinera.omf.omf_core_framework.utils.utils.diagrams.DiagramLayouts
import com.brinera.omf.omf_core_framework.utils.utils.diagrams.InternalDiagramManagement
import com.brinera.omf.omf_core_framework.utils.utils.diagrams.LayoutManager
import java.awt.Point
import java.awt.Rectangle

/**
 * Display Inner Layer action. Available on a diagram when every selected element is a part,
 * typed by a block, that has a symbol on that diagram.
 */
@DiagramAction @DeactivateListener
@MDAction(actionName = "Display Inner Layer", category = "OMF.Display")
class DisplayInnerLayer : AUIAction() {
    /**
     * True for one or more part properties typed by a Class, each shown on the current diagram
     * (the active one while no run has handed a diagram over, as when a menu is being built).
     */
    override fun checkAvailability(selectedElements: List<Element>): Boolean {
        val diagramPe = diagram ?: OMFUtils.getActiveDiagram() ?: return false
        if (selectedElements.isEmpty()) return false
        val partProperty = Profile._getSysmlAdditionalStereotypes().partProperty()
        return selectedElements.all {
            it is Property && partProperty.`is`(it) && it.type is Class &&
                InternalDiagramManagement.symbolsOf(it, diagramPe).isNotEmpty()
        }
    }

    /** Show the inner layer of every selected part, draw its connectors, then lay it out. */
    override fun actionToPerform(selectedElements: List<Element>) {
        val diagramPe = diagram ?: return
        val layout = LayoutManager(diagramPe)
        val partProperty = Profile._getSysmlAdditionalStereotypes().partProperty()
        // Inner part symbols per host symbol, laid out once everything is drawn.
        val innerByHost = LinkedHashMap<ShapeElement, MutableList<PresentationElement>>()

        selectedElements.filterIsInstance<Property>().forEach { part ->
            val type = part.type as? Class ?: return@forEach
            val hosts = InternalDiagramManagement.symbolsOf(part, diagramPe)
            layout.allDisplayedElements.addAll(hosts)
            // The type's own ports sit on the part's symbols.
            layout.refreshAllPorts(type, part)
            type.ownedAttribute.filter { partProperty.`is`(it) }.forEach { nested ->
                hosts.forEach { host ->
                    val shape = InternalDiagramManagement.showIn(nested, host)
                    layout.allDisplayedElements.add(shape)
                    innerByHost.getOrPut(host) { ArrayList() }.add(shape)
                }
                (nested.type as? Class)?.let { layout.refreshAllPorts(it, nested) }
            }
        }

        layout.displayAllPaths(layout.allDisplayedElements.filterNotNull())
        innerByHost.forEach { (host, inner) ->
            DiagramLayouts.layoutSelection(diagramPe, inner)
            fitHost(host, inner)
        }
        // The grown hosts are laid out again among their neighbours so they don't overlap them.
        innerByHost.keys.mapNotNull { it.parent }.distinct().forEach { container ->
            DiagramLayouts.layoutSelection(diagramPe, container.presentationElements.filter { it is ShapeElement && it !is PortView })
        }
    }

    /**
     * Move [inner] so its bounding box starts [MARGIN] inside [host]'s top-left corner, then grow
     * [host] so it holds them with [MARGIN] to spare on the right and bottom.
     */
    private fun fitHost(host: ShapeElement, inner: List<PresentationElement>) {
        val content = inner.map { it.bounds }.reduceOrNull { a, b -> a.union(b) } ?: return
        val hb = host.bounds
        val manager = PresentationElementsManager.getInstance()
        val dx = hb.x + MARGIN - content.x
        val dy = hb.y + MARGIN - content.y
        if (dx != 0 || dy != 0) {
            manager.movePresentationElements(inner, Point(dx, dy))
        }
        val width = maxOf(hb.width, content.width + 2 * MARGIN)
        val height = maxOf(hb.height, content.height + 2 * MARGIN)
        if (width != hb.width || height != hb.height) {
            manager.reshapeShapeElement(host, Rectangle(hb.x, hb.y, width, height))
        }
    }

    private companion object {
        /** Gap, in pixels, between the host symbol's border and its inner symbols. */
        const val MARGIN = 20
    }
}
