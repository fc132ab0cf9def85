/*
 * Symbol helpers for internal block diagrams. They find the symbols of a model element anywhere in
 * a diagram's symbol tree, show an element inside a given symbol (reusing a child that already
 * shows it), show ports on the symbols of a part and the ports nested in ports, delete every
 * symbol of an element, and draw connectors as paths. A connector is drawn inside each symbol
 * (or the diagram frame) whose direct children show both of its ends; an end with a partWithPort
 * is the port symbol on that part's symbol. A transition is drawn between its source and target
 * symbols. Every change must run inside the caller's session.
 */
package com.brinera.omf.omf_core_framework.utils.utils.diagrams

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.uml.BaseElement
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.paths.PathElement
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramFrameView
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import com.nomagic.magicdraw.uml2.Connectors
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex

/**
 * Shows, removes and connects the symbols of parts, ports and connectors on a diagram.
 */
object InternalDiagramManagement {

    /** Delete every symbol of [element] on [diagramPe] (shapes and paths, nested ones included). */
    fun deleteRepresentationElement(element: Element, diagramPe: DiagramPresentationElement) {
        val symbols = descendants(diagramPe).filter { it.element == element }
        // A symbol inside another deleted symbol goes with its parent, so only the outermost ones
        // are deleted.
        val outermost = symbols.filter { symbol -> generateSequence(symbol.parent) { it.parent }.none { it in symbols } }
        val manager = PresentationElementsManager.getInstance()
        outermost.forEach { manager.deletePresentationElement(it) }
    }

    /**
     * Show [port] on every symbol of [part] on [diagram] and return those port symbols.
     *
     * @throws IllegalStateException when the diagram has no project or no presentation.
     */
    fun refreshSinglePort(port: Port, part: Property, diagram: Diagram): List<PresentationElement> {
        val project = Project.getProject(diagram as BaseElement)
            ?: throw IllegalStateException("Diagram is not attached to a project")
        val diagramPe = project.getDiagram(diagram)
            ?: throw IllegalStateException("No presentation for diagram ${diagram.humanName}")
        return symbolsOf(part, diagramPe).map { showIn(port, it) }
    }

    /**
     * On every symbol of [port] on [diagramPe], show the ports of the port's type inside it, then
     * theirs, and so on; returns the nested port symbols.
     */
    fun displayAllNestedPortRecursively(port: Port, diagramPe: DiagramPresentationElement): List<PresentationElement> {
        val shown = ArrayList<PresentationElement>()
        symbolsOf(port, diagramPe).forEach { showNestedPorts(port, it, emptySet(), shown) }
        return shown
    }

    /**
     * Draw, as paths, the connectors of the elements shown by [shapes] wherever one end's symbol is
     * one of [shapes] and the other end's symbol is on the same diagram; paths already drawn are
     * kept. Transitions from or to the states shown by [shapes] or nested in them are drawn between
     * their source and target symbols. Returns the paths created.
     */
    fun displayPath(shapes: Collection<PresentationElement>): List<PresentationElement> {
        val first = shapes.firstOrNull() ?: return emptyList()
        val diagramPe = generateSequence(first) { it.parent }.filterIsInstance<DiagramPresentationElement>().firstOrNull()
            ?: return emptyList()
        val given = shapes.toSet()
        val connectors = shapes.mapNotNull { it.element as? Property }
            .flatMap { Connectors.collectConnectors(it) }
            .distinct()
        // The diagram itself and every shape are the places a connector can be drawn in.
        val containers = listOf<PresentationElement>(diagramPe) + descendants(diagramPe).filterIsInstance<ShapeElement>()
        val manager = PresentationElementsManager.getInstance()
        val created = ArrayList<PresentationElement>()
        for (connector in connectors) {
            val ends = connector.end
            if (ends.size != 2) continue
            for (container in containers) {
                val client = endSymbol(ends[0], container) ?: continue
                val supplier = endSymbol(ends[1], container) ?: continue
                if (client !in given && supplier !in given) continue
                if (hasPath(diagramPe, connector, client, supplier)) continue
                created += manager.createPathElement(connector, client, supplier)
            }
        }
        // Transitions of the shown states (nested ones included) go between their source and target symbols.
        val vertices = shapes.flatMap { listOf(it) + descendants(it) }.mapNotNull { it.element as? Vertex }
        for (transition in vertices.flatMap { it.outgoing + it.incoming }.distinct()) {
            val source = transition.source?.let { symbolsOf(it, diagramPe).firstOrNull() } ?: continue
            val target = transition.target?.let { symbolsOf(it, diagramPe).firstOrNull() } ?: continue
            if (!hasPath(diagramPe, transition, source, target)) created += manager.createPathElement(transition, source, target)
        }
        return created
    }

    // -- Helpers shared with LayoutManager and DisplayInnerLayer ------------------------------

    /** The diagram frame, or the diagram itself when it has no frame: where top-level symbols go. */
    internal fun contentOf(diagramPe: DiagramPresentationElement): PresentationElement =
        diagramPe.presentationElements.filterIsInstance<DiagramFrameView>().firstOrNull() ?: diagramPe

    /** Every shape showing [element] on [diagramPe], at any depth. */
    internal fun symbolsOf(element: Element, diagramPe: DiagramPresentationElement): List<ShapeElement> =
        descendants(diagramPe).filterIsInstance<ShapeElement>().filter { it.element == element }

    /** The child of [host] showing [element], created when [host] has none. */
    internal fun showIn(element: Element, host: PresentationElement): ShapeElement =
        host.presentationElements.filterIsInstance<ShapeElement>().firstOrNull { it.element == element }
            ?: PresentationElementsManager.getInstance().createShapeElement<ShapeElement>(element, host)

    /** Pre-order list of every symbol below [pe], [pe] itself left out. */
    internal fun descendants(pe: PresentationElement): List<PresentationElement> =
        pe.presentationElements.flatMap { listOf(it) + descendants(it) }

    /**
     * Show the ports of [port]'s type inside [portSymbol] and recurse into them; [seen] holds the
     * port types already opened on this branch, so a type nested in itself stops the descent.
     */
    private fun showNestedPorts(
        port: Port,
        portSymbol: PresentationElement,
        seen: Set<Class>,
        shown: MutableList<PresentationElement>,
    ) {
        val type = port.type as? Class ?: return
        if (type in seen) return
        type.ownedElement.filterIsInstance<Port>().forEach { nested ->
            val symbol = showIn(nested, portSymbol)
            shown += symbol
            showNestedPorts(nested, symbol, seen + type, shown)
        }
    }

    /**
     * The symbol of [end] among the direct children of [container]: the role's symbol, or with a
     * partWithPort the role's port symbol on that part's symbol.
     */
    private fun endSymbol(end: ConnectorEnd, container: PresentationElement): PresentationElement? {
        val role = end.role ?: return null
        val partWithPort = end.partWithPort
        val holder = if (partWithPort == null) {
            container
        } else {
            container.presentationElements.filterIsInstance<ShapeElement>().firstOrNull { it.element == partWithPort }
                ?: return null
        }
        return holder.presentationElements.filterIsInstance<ShapeElement>().firstOrNull { it.element == role }
    }

    /** True when [connector] is already drawn between [a] and [b], in either direction. */
    private fun hasPath(
        diagramPe: DiagramPresentationElement,
        connector: Element,
        a: PresentationElement,
        b: PresentationElement,
    ): Boolean =
        descendants(diagramPe).filterIsInstance<PathElement>().any {
            it.element == connector && setOf(it.getClient(), it.getSupplier()) == setOf(a, b)
        }
}
