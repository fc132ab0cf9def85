/*
 * Plain stand-in of the host tool's symbol geometry rules, shared by the presentation elements
 * manager and the layouter: moving a symbol moves what is nested in it, ports sit on their parent's
 * border, regions are stacked inside their state, and a parent grows to hold its nested shapes.
 */
package com.nomagic.magicdraw.uml.symbols

import com.nomagic.magicdraw.uml.symbols.paths.PathElement
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramFrameView
import com.nomagic.magicdraw.uml.symbols.shapes.PortView
import com.nomagic.magicdraw.uml.symbols.shapes.RegionView
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import com.nomagic.magicdraw.uml.symbols.shapes.StateView
import java.awt.Point
import java.awt.Rectangle

/** The geometry rules; see the file comment. */
internal object SymbolGeometry {
    /** Inner margin of a parent around its nested shapes. */
    const val PAD = 20

    /** Space at the top of a shape for its name (and of a state for its name line). */
    const val HEADER = 30

    /** Height of a state's name compartment above its regions. */
    const val STATE_HEADER = 24

    /** Distance between shapes placed next to each other. */
    const val GAP = 40

    /** Inner margin of a diagram frame (room for the frame's ports, their names and the name tab). */
    const val FRAME_MARGIN = 50

    /** Side of a port square. */
    const val PORT = 16

    /** Moves [pe] and everything nested in it by ([dx], [dy]). */
    fun translate(pe: PresentationElement, dx: Int, dy: Int) {
        if (dx == 0 && dy == 0) return
        pe.area.translate(dx, dy)
        pe.childSymbols.forEach { translate(it, dx, dy) }
    }

    /** Moves [pe] (with its nested symbols) so its top-left corner is at ([x], [y]). */
    fun moveTo(pe: PresentationElement, x: Int, y: Int) = translate(pe, x - pe.area.x, y - pe.area.y)

    /** True for the body shape of a region (it shows the region itself). */
    fun isBody(pe: PresentationElement): Boolean {
        val parent = pe.parentSymbol
        return parent is RegionView && pe !is RegionView && pe.getElement() != null && pe.getElement() == parent.getElement()
    }

    /** The nested shapes of [c] that are placed in rows: not ports, region bodies or a state's regions. */
    fun flowChildren(c: PresentationElement): List<ShapeElement> =
        c.presentationElements.filterIsInstance<ShapeElement>()
            .filter { it !is PortView && !isBody(it) && !(c is StateView && it is RegionView) }

    /** Where the first nested shape of [c] goes. */
    fun contentOrigin(c: PresentationElement): Point = when (c) {
        is DiagramPresentationElement -> Point(DiagramPresentationElement.FRAME_X, DiagramPresentationElement.FRAME_Y)
        is RegionView -> Point(c.area.x + PAD, c.area.y + PAD)
        is DiagramFrameView -> Point(c.area.x + FRAME_MARGIN, c.area.y + FRAME_MARGIN)
        else -> Point(c.area.x + PAD, c.area.y + HEADER)
    }

    /** The left, right and bottom margin of [c] around its nested shapes. */
    fun margin(c: PresentationElement): Int = if (c is DiagramFrameView) FRAME_MARGIN else PAD

    /**
     * Puts the ports of [c] on its border, evenly spaced on the left and the right side: a port
     * with paths goes on the side facing the other ends of its paths, the others alternate.
     */
    fun arrangePorts(c: PresentationElement) {
        val ports = c.presentationElements.filterIsInstance<PortView>()
        if (ports.isEmpty() || c is DiagramPresentationElement) return
        val r = c.area
        val paths = c.getDiagramPresentationElement()?.allSymbols()?.filterIsInstance<PathElement>().orEmpty()
        val left = ArrayList<PortView>()
        val right = ArrayList<PortView>()
        ports.forEachIndexed { i, port ->
            val peers = paths.mapNotNull {
                when {
                    it.getClient() === port -> it.getSupplier()
                    it.getSupplier() === port -> it.getClient()
                    else -> null
                }
            }
            val toRight = if (peers.isEmpty()) i % 2 == 1 else peers.map { it.area.centerX }.average() > r.centerX
            (if (toRight) right else left).add(port)
        }
        left.forEachIndexed { i, p ->
            moveTo(p, r.x - PORT / 2, r.y + (i + 1) * r.height / (left.size + 1) - PORT / 2)
        }
        right.forEachIndexed { i, p ->
            moveTo(p, r.x + r.width - PORT / 2, r.y + (i + 1) * r.height / (right.size + 1) - PORT / 2)
        }
    }

    /** Stacks the regions of [state] below its name compartment, each as wide as the state. */
    fun restack(state: StateView) {
        val regions = state.presentationElements.filterIsInstance<RegionView>().sortedBy { it.area.y }
        var y = state.area.y + STATE_HEADER
        for (region in regions) {
            moveTo(region, state.area.x, y)
            if (region.area.width < state.area.width) region.area.width = state.area.width
            y += region.area.height
        }
        if (regions.isNotEmpty() && y > state.area.y + state.area.height) {
            state.area.height = y - state.area.y
        }
        val widest = regions.maxOfOrNull { it.area.width } ?: 0
        if (widest > state.area.width) state.area.width = widest
    }

    /** Sizes the body shape of [region] to the region, inset by two pixels. */
    fun fitBody(region: RegionView) {
        region.presentationElements.filter { isBody(it) }.forEach {
            it.area = Rectangle(region.area.x + 2, region.area.y + 2, region.area.width - 4, region.area.height - 4)
        }
    }

    /** The area [c] must cover so its nested shapes fit with their margins. */
    fun requiredArea(c: PresentationElement): Rectangle {
        val need = Rectangle(c.area)
        val top = contentOrigin(c).y - c.area.y
        val side = margin(c)
        for (k in flowChildren(c)) {
            need.add(Rectangle(k.area.x - side, k.area.y - top, k.area.width + 2 * side, k.area.height + top + side))
        }
        if (c is StateView) {
            for (region in c.presentationElements.filterIsInstance<RegionView>()) need.add(region.area)
        }
        return need
    }

    /** Grows each shape around [pe], from its parent up, until the nested shapes fit. */
    fun growAncestors(pe: PresentationElement) {
        var p = pe.parentSymbol
        while (p is ShapeElement) {
            val need = requiredArea(p)
            if (need != p.area) {
                p.area = need
                if (p is StateView) restack(p)
                val up = p.parentSymbol
                if (p is RegionView && up is StateView) restack(up)
                arrangePorts(p)
            }
            p = p.parentSymbol
        }
    }
}
