/*
 * Plain stand-in of the host tool's default diagram layouter: arranges shapes in a grid inside
 * their parent (nested content first, so a parent is sized after its content), stacks a composite
 * state's regions, puts ports on borders, and grows or shrinks parents to fit their content.
 */
package com.nomagic.magicdraw.uml.symbols.layout

import com.nomagic.magicdraw.uml.symbols.AbstractDiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.SymbolGeometry
import com.nomagic.magicdraw.uml.symbols.shapes.PortView
import com.nomagic.magicdraw.uml.symbols.shapes.RegionView
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import com.nomagic.magicdraw.uml.symbols.shapes.StateView
import java.awt.Point
import kotlin.math.ceil
import kotlin.math.sqrt

/** The default layouter of every diagram; see the file comment. */
open class DiagramLayouter {
    /**
     * Lays out the selected shapes of [diagram] in a grid inside their parent (parents grow to fit),
     * or the whole diagram when nothing is selected.
     */
    open fun layout(diagram: AbstractDiagramPresentationElement) {
        val dpe = diagram as DiagramPresentationElement
        val shapes = dpe.getSelected().filterIsInstance<ShapeElement>().filter { it !is PortView }
        if (shapes.isEmpty()) {
            layoutAll(dpe)
            return
        }
        shapes.groupBy { it.getParent() }.forEach { (parent, group) ->
            if (parent == null) return@forEach
            grid(group, SymbolGeometry.contentOrigin(parent))
            group.forEach { SymbolGeometry.growAncestors(it) }
        }
        dpe.repaintSurface()
    }

    /** Lays out every shape of [diagram], innermost first. */
    private fun layoutAll(diagram: DiagramPresentationElement) {
        arrange(diagram)
        // ports face the other ends of their paths, now that every shape has its place
        diagram.allSymbols().filterIsInstance<ShapeElement>().forEach { SymbolGeometry.arrangePorts(it) }
        diagram.repaintSurface()
    }

    private fun arrange(c: PresentationElement) {
        if (c is StateView && !c.getRegions().isNullOrEmpty()) {
            val regions = c.getRegions().orEmpty()
            regions.forEach { arrange(it) }
            c.area.width = maxOf(MIN_WIDTH, regions.maxOf { it.area.width })
            c.area.height = 0
            SymbolGeometry.restack(c)
            regions.forEach { SymbolGeometry.fitBody(it) }
            SymbolGeometry.arrangePorts(c)
            return
        }
        val kids = SymbolGeometry.flowChildren(c)
        kids.forEach { arrange(it) }
        grid(kids, SymbolGeometry.contentOrigin(c))
        if (c !is DiagramPresentationElement && kids.isNotEmpty()) fitToContent(c, kids)
        if (c is RegionView) SymbolGeometry.fitBody(c)
        SymbolGeometry.arrangePorts(c)
    }

    /** Places [shapes] in rows of about the square root of their number, starting at [origin]. */
    private fun grid(shapes: List<ShapeElement>, origin: Point) {
        if (shapes.isEmpty()) return
        val columns = ceil(sqrt(shapes.size.toDouble())).toInt()
        var y = origin.y
        for (row in shapes.chunked(columns)) {
            var x = origin.x
            for (s in row) {
                SymbolGeometry.moveTo(s, x, y)
                x += s.area.width + SymbolGeometry.GAP
            }
            y += row.maxOf { it.area.height } + SymbolGeometry.GAP
        }
    }

    /** Sizes [c] to hold [kids] with its margins (never below the minimum size). */
    private fun fitToContent(c: PresentationElement, kids: List<ShapeElement>) {
        val content = kids.map { it.getBounds() }.reduce { a, b -> a.union(b) }
        val margin = SymbolGeometry.margin(c)
        c.area.width = maxOf(MIN_WIDTH, content.x + content.width + margin - c.area.x)
        c.area.height = maxOf(MIN_HEIGHT, content.y + content.height + margin - c.area.y)
    }

    private companion object {
        const val MIN_WIDTH = 120
        const val MIN_HEIGHT = 60
    }
}
