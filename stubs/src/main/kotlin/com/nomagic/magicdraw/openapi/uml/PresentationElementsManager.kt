/*
 * Plain stand-in of the host tool's presentation elements manager: creates shapes (the view kind
 * is chosen from the element: Port -> PortView, part property -> PartView, State -> StateView with
 * its regions and their content, Region -> RegionView, other -> ShapeElement) and paths between two
 * symbols (undone with the session that made them), reshapes, moves and deletes symbols, and applies colour properties. New shapes are placed
 * in rows inside their parent, ports on the parent's border, and parents grow to hold their content.
 */
package com.nomagic.magicdraw.openapi.uml

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.properties.PropertyManager
import com.nomagic.magicdraw.sysml.util.MDCustomizationForSysMLProfile
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.SymbolGeometry
import com.nomagic.magicdraw.uml.symbols.paths.PathElement
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramFrameView
import com.nomagic.magicdraw.uml.symbols.shapes.PartView
import com.nomagic.magicdraw.uml.symbols.shapes.PortView
import com.nomagic.magicdraw.uml.symbols.shapes.RegionView
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import com.nomagic.magicdraw.uml.symbols.shapes.StateView
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Pseudostate
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex
import java.awt.Color
import java.awt.Point
import java.awt.Rectangle

/** Creates and edits symbols; see the file comment. */
class PresentationElementsManager private constructor() {

    /**
     * Creates the shape of [element] inside [parent] (a diagram or a shape) and returns it. A port
     * given the diagram itself goes on the diagram's frame when there is one.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : ShapeElement> createShapeElement(element: Element, parent: PresentationElement): T {
        require(!element.isInvalid) { "Cannot show a removed element" }
        val diagram = parent.getDiagramPresentationElement()
            ?: throw IllegalArgumentException("Parent symbol is not on a diagram")
        var host = parent
        if (element is Port && host is DiagramPresentationElement) {
            host = host.presentationElements.filterIsInstance<DiagramFrameView>().firstOrNull() ?: host
        }
        val view = newView(element)
        attach(view, host)
        place(view, host)
        if (view is StateView && element is State) addRegions(view, element)
        if (view is PortView) SymbolGeometry.arrangePorts(host) else SymbolGeometry.growAncestors(view)
        recordInSession(diagram, view, host)
        diagram.repaintSurface()
        return view as T
    }

    /** Creates the path showing [element] from [client] to [supplier]; both must be on one diagram. */
    fun createPathElement(element: Element, client: PresentationElement, supplier: PresentationElement): PathElement {
        val diagram = client.getDiagramPresentationElement()
            ?: throw IllegalArgumentException("Client symbol is not on a diagram")
        require(supplier.getDiagramPresentationElement() === diagram) { "Client and supplier must be on the same diagram" }
        val path = PathElement(element, client, supplier)
        attach(path, diagram)
        recordInSession(diagram, path, diagram)
        diagram.repaintSurface()
        return path
    }

    /** Gives [shape] the [bounds] (nested symbols stay where they are); its ports follow, parents grow. */
    fun reshapeShapeElement(shape: ShapeElement, bounds: Rectangle) {
        shape.area = Rectangle(bounds)
        if (shape is StateView) SymbolGeometry.restack(shape)
        val parent = shape.getParent()
        if (shape is RegionView && parent is StateView) SymbolGeometry.restack(parent)
        SymbolGeometry.arrangePorts(shape)
        SymbolGeometry.growAncestors(shape)
        shape.getDiagramPresentationElement()?.repaintSurface()
    }

    /** Moves [symbols] (with what is nested in them) by [delta]; a symbol nested in another moved one moves once. */
    fun movePresentationElements(symbols: List<PresentationElement>, delta: Point) {
        val set = symbols.toSet()
        val roots = symbols.distinct().filter { pe -> generateSequence(pe.getParent()) { it.getParent() }.none { it in set } }
        roots.forEach { SymbolGeometry.translate(it, delta.x, delta.y) }
        roots.forEach { SymbolGeometry.growAncestors(it) }
        roots.firstOrNull()?.getDiagramPresentationElement()?.repaintSurface()
    }

    /** Removes [symbol], what is nested in it, and the paths attached to any of them. */
    fun deletePresentationElement(symbol: PresentationElement) {
        val diagram = symbol.getDiagramPresentationElement()
        val removed = HashSet<PresentationElement>()
        fun collect(pe: PresentationElement) {
            removed.add(pe)
            pe.childSymbols.forEach { collect(it) }
        }
        collect(symbol)
        detach(symbol)
        diagram?.childSymbols
            ?.filter { it is PathElement && (it.getClient() in removed || it.getSupplier() in removed) }
            ?.forEach { detach(it) }
        diagram?.repaintSurface()
    }

    /** Applies FILL_COLOR, USE_FILL_COLOR and PEN_COLOR from [properties] to [symbol]; others are ignored. */
    fun setPresentationElementProperties(symbol: PresentationElement, properties: PropertyManager) {
        for (p in properties.getProperties()) {
            when (p.getID()) {
                "FILL_COLOR" -> symbol.setFillColor(p.value as Color)
                "PEN_COLOR" -> symbol.setLineColor(p.value as Color)
            }
        }
        for (p in properties.getProperties()) {
            if (p.getID() == "USE_FILL_COLOR") symbol.setUseFillColor(p.value as Boolean)
        }
        symbol.getDiagramPresentationElement()?.repaintSurface()
    }

    /** Makes the new [symbol] an undo/redo step of the open session of [diagram]'s project, so undo takes it away. */
    private fun recordInSession(diagram: DiagramPresentationElement, symbol: PresentationElement, host: PresentationElement) {
        Project.getProject(diagram.getDiagram())?.getCommandHistory()
            ?.record({ detach(symbol); diagram.repaintSurface() }, { attach(symbol, host); diagram.repaintSurface() })
    }

    private fun attach(symbol: PresentationElement, host: PresentationElement) {
        symbol.parentSymbol = host
        host.childSymbols.add(symbol)
    }

    private fun detach(symbol: PresentationElement) {
        symbol.parentSymbol?.childSymbols?.remove(symbol)
        symbol.parentSymbol = null
    }

    /** The view kind and default size for [element]. */
    private fun newView(element: Element): ShapeElement {
        val view = when {
            element is Port -> PortView(element)
            element is State -> StateView(element)
            element is Region -> RegionView(element)
            element is Property && isPart(element) -> PartView(element)
            else -> ShapeElement(element)
        }
        val size = when {
            view is PortView -> Rectangle(0, 0, SymbolGeometry.PORT, SymbolGeometry.PORT)
            view is PartView -> Rectangle(0, 0, 180, 90)
            view is StateView -> Rectangle(0, 0, 140, 60)
            element is Pseudostate -> Rectangle(0, 0, 24, 24)
            else -> Rectangle(0, 0, 160, 70)
        }
        view.area = size
        return view
    }

    private fun isPart(property: Property): Boolean {
        val project = Project.getProject(property) ?: return false
        return MDCustomizationForSysMLProfile.getInstance(project).partProperty().`is`(property)
    }

    /** Places [view] after the last shape in rows inside [host], starting a new row when the row is full. */
    private fun place(view: ShapeElement, host: PresentationElement) {
        if (view is PortView) return
        val origin = SymbolGeometry.contentOrigin(host)
        val others = SymbolGeometry.flowChildren(host).filter { it !== view }
        val r = view.getBounds()
        if (others.isEmpty()) {
            SymbolGeometry.moveTo(view, origin.x, origin.y)
            return
        }
        val last = others.last().getBounds()
        val rowLimit = if (host is DiagramPresentationElement) origin.x + 900
        else origin.x + maxOf(host.getBounds().width - 2 * SymbolGeometry.PAD, 3 * (r.width + SymbolGeometry.GAP))
        var x = last.x + last.width + SymbolGeometry.GAP
        var y = last.y
        if (x + r.width > rowLimit) {
            x = origin.x
            y = others.maxOf { it.getBounds().let { b -> b.y + b.height } } + SymbolGeometry.GAP
        }
        SymbolGeometry.moveTo(view, x, y)
    }

    /** Adds a region symbol (with its body) per region of [state], with shapes for the region's vertices. */
    private fun addRegions(stateView: StateView, state: State) {
        val regions = state.ownedElement.filterIsInstance<Region>()
        val sb = stateView.getBounds()
        regions.forEachIndexed { i, region ->
            val rv = RegionView(region)
            rv.area = Rectangle(sb.x, sb.y + SymbolGeometry.STATE_HEADER + i * 80, maxOf(sb.width, 160), 80)
            attach(rv, stateView)
            val body = ShapeElement(region)
            attach(body, rv)
            SymbolGeometry.fitBody(rv)
            SymbolGeometry.restack(stateView)
            for (vertex in region.ownedElement.filterIsInstance<Vertex>()) {
                if (vertex.isInvalid) continue
                val child = newView(vertex)
                attach(child, rv)
                place(child, rv)
                if (child is StateView && vertex is State) addRegions(child, vertex)
                SymbolGeometry.growAncestors(child)
            }
        }
        stateView.getRegions()?.forEach { SymbolGeometry.fitBody(it) }
    }

    companion object {
        private val INSTANCE = PresentationElementsManager()

        /** The manager. */
        @JvmStatic
        fun getInstance(): PresentationElementsManager = INSTANCE
    }
}
