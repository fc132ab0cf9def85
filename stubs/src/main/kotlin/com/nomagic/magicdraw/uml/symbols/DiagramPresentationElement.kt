/*
 * Plain stand-in of the host tool's diagram symbol: one per diagram of a project (the project
 * creates and caches it). It holds the top-level symbols (an IBD or state machine diagram starts with
 * its frame), the selection on the diagram, its surface once opened, and a default layouter.
 * Symbols are found through the project's element lookup by their ids.
 */
package com.nomagic.magicdraw.uml.symbols

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.uml.DiagramType
import com.nomagic.magicdraw.uml.symbols.layout.DiagramLayouter
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramFrameView
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList
import java.util.stream.Stream

/** The symbol of [diagram]; see the file comment. */
class DiagramPresentationElement(private val shownDiagram: Diagram) : AbstractDiagramPresentationElement(shownDiagram) {
    private val selection = CopyOnWriteArrayList<PresentationElement>()

    /** The surface, created when the diagram is first opened. */
    internal var surface: DiagramSurface? = null

    init {
        val typeName = shownDiagram.typeName
        if (typeName.contains("Internal Block") || typeName.contains("State Machine")) {
            val frame = DiagramFrameView(shownDiagram)
            frame.area = Rectangle(FRAME_X, FRAME_Y, 600, 400)
            frame.parentSymbol = this
            childSymbols.add(frame)
        }
        Project.getProject(shownDiagram)?.addElementLookup { id -> findSymbolById(id) }
    }

    /** The diagram this symbol shows. */
    fun getDiagram(): Diagram = shownDiagram

    /** Property form of [getDiagram]. */
    val diagram: Diagram
        @JvmName("diagramProperty") get() = shownDiagram

    /** The diagram's type, from the diagram's type name. */
    val diagramType: DiagramType
        get() = DiagramType(shownDiagram.typeName)

    /** Opens the diagram: it gets a surface and becomes its project's active diagram. */
    fun open() {
        if (surface == null) surface = DiagramSurface(this)
        Project.getProject(shownDiagram)?.setActiveDiagram(this)
    }

    /** The union of all symbols' bounds (empty at the origin when there are none). */
    override fun getBounds(): Rectangle =
        allSymbols().map { it.getBounds() }.reduceOrNull { a, b -> a.union(b) } ?: Rectangle()

    /** The first symbol (depth first) that shows [element] and is a [type], or null. */
    fun <T : PresentationElement> findPresentationElement(element: Element?, type: Class<T>): T? =
        allSymbols().firstOrNull { it.getElement() == element && type.isInstance(it) }?.let { type.cast(it) }

    /** Every symbol of [element] that is a [type] (the symbols paths may connect to). */
    fun <T : PresentationElement> findPresentationElementsForPathConnecting(element: Element?, type: Class<T>): Stream<T> =
        allSymbols().filter { it.getElement() == element && type.isInstance(it) }.map { type.cast(it) }.stream()

    /** The selected symbols that are still shown. */
    fun getSelected(): List<PresentationElement> =
        selection.filter { it.isShown() && it.getDiagramPresentationElement() === this }

    /** Property form of [getSelected]. */
    val selected: List<PresentationElement>
        @JvmName("selectedProperty") get() = getSelected()

    /** Replaces the selection on this diagram with [symbols] (symbols of other diagrams are ignored). */
    fun setSelected(symbols: List<PresentationElement>) {
        val own = symbols.filter { it.getDiagramPresentationElement() === this }.distinct()
        selection.clear()
        selection.addAll(own)
        surface?.repaint()
    }

    /** The layouter that lays out the selection, or the whole diagram when nothing is selected. */
    val defaultDiagramLayouter: DiagramLayouter = DiagramLayouter()

    /** Repaints the surface, if the diagram was opened. */
    internal fun repaintSurface() {
        surface?.repaint()
    }

    /** Every shown symbol below this diagram, depth first, parents before children. */
    internal fun allSymbols(): List<PresentationElement> {
        val out = ArrayList<PresentationElement>()
        fun walk(pe: PresentationElement) {
            for (child in pe.presentationElements) {
                out.add(child)
                walk(child)
            }
        }
        walk(this)
        return out
    }

    private fun findSymbolById(id: String): PresentationElement? =
        if (id == getID()) this else allSymbols().firstOrNull { it.getID() == id }

    internal companion object {
        /** Top-left corner of a new diagram frame. */
        const val FRAME_X = 20
        const val FRAME_Y = 20
    }
}
