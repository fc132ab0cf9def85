/*
 * Plain stand-in of the host tool's diagram surface: the drawing area of an opened diagram. It
 * keeps the painters added to it, and drawing it paints the symbols and then each painter. The
 * main window's diagram panel listens to repaint and scroll requests; the image export draws it too.
 */
package com.nomagic.magicdraw.uml.symbols

import com.nomagic.magicdraw.ui.DiagramSurfacePainter
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList

/** The surface of an opened [diagram]; see the file comment. */
class DiagramSurface internal constructor(private val diagram: DiagramPresentationElement) {
    private val painters = CopyOnWriteArrayList<DiagramSurfacePainter>()

    /** Called on [repaint]; the window's diagram panel adds its repaint here. */
    internal val repaintListeners = CopyOnWriteArrayList<() -> Unit>()

    /** Called on [scrollRectToVisible]; the window's diagram panel scrolls. */
    internal val scrollListeners = CopyOnWriteArrayList<(Rectangle) -> Unit>()

    /** Adds [painter]; it paints over the symbols each time the surface is drawn. */
    fun addPainter(painter: DiagramSurfacePainter) {
        painters.add(painter)
    }

    /** Removes [painter]. */
    fun removePainter(painter: DiagramSurfacePainter) {
        painters.remove(painter)
    }

    /** The painters added (stand-in: read by tests). */
    fun getPainters(): List<DiagramSurfacePainter> = ArrayList(painters)

    /** Asks the views showing this surface to draw it again. */
    fun repaint() {
        repaintListeners.forEach { it() }
    }

    /** Asks the views showing this surface to scroll [rect] into view. */
    fun scrollRectToVisible(rect: Rectangle) {
        scrollListeners.forEach { it(Rectangle(rect)) }
    }

    /** Draws the symbols, then each painter, in diagram coordinates. */
    internal fun paint(graphics: Graphics) {
        DiagramRendering.paintSymbols(graphics as Graphics2D, diagram)
        for (painter in painters) {
            val g = graphics.create()
            try {
                painter.paint(g, diagram)
            } finally {
                g.dispose()
            }
        }
    }

    companion object {
        /** The surface of [diagram], or null while it has not been opened. */
        @JvmStatic
        fun getDiagramSurface(diagram: DiagramPresentationElement): DiagramSurface? = diagram.surface
    }
}
