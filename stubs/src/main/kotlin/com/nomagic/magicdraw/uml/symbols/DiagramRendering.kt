/*
 * Plain stand-in of the host tool's symbol drawing: draws a diagram's symbols (frames with their
 * name tab, parts and other boxes with "name : Type" labels, ports on borders, states as rounded
 * boxes with their regions, pseudostates as dots, paths as lines clipped to the end symbols with an
 * arrow head for transitions) onto a Canvas. The window and the PNG export draw through Graphics2D,
 * the SVG export through SVG text.
 */
package com.nomagic.magicdraw.uml.symbols

import com.nomagic.magicdraw.uml.symbols.paths.PathElement
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramFrameView
import com.nomagic.magicdraw.uml.symbols.shapes.PortView
import com.nomagic.magicdraw.uml.symbols.shapes.RegionView
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import com.nomagic.magicdraw.uml.symbols.shapes.StateView
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.TypedElement
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Pseudostate
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/** Drawing primitives the renderer needs; coordinates are diagram coordinates. */
internal interface Canvas {
    /** A rectangle ([arc] > 0: rounded), filled when [fill] is not null. */
    fun rect(r: Rectangle, fill: Color?, line: Color, arc: Int = 0, dashed: Boolean = false)

    /** An ellipse inside [r]. */
    fun ellipse(r: Rectangle, fill: Color?, line: Color)

    /** A straight line. */
    fun line(a: Point, b: Point, color: Color)

    /** A closed polygon. */
    fun polygon(xs: IntArray, ys: IntArray, fill: Color?, line: Color)

    /** Text with its baseline at [y]. */
    fun text(s: String, x: Int, y: Int, color: Color, bold: Boolean = false)
}

/** A [Canvas] drawing on a Graphics2D. */
internal class GraphicsCanvas(private val g: Graphics2D) : Canvas {
    init {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    }

    override fun rect(r: Rectangle, fill: Color?, line: Color, arc: Int, dashed: Boolean) {
        if (fill != null) {
            g.color = fill
            if (arc > 0) g.fillRoundRect(r.x, r.y, r.width, r.height, arc, arc) else g.fillRect(r.x, r.y, r.width, r.height)
        }
        g.color = line
        g.stroke = if (dashed) BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(5f, 4f), 0f) else BasicStroke(1f)
        if (arc > 0) g.drawRoundRect(r.x, r.y, r.width, r.height, arc, arc) else g.drawRect(r.x, r.y, r.width, r.height)
        g.stroke = BasicStroke(1f)
    }

    override fun ellipse(r: Rectangle, fill: Color?, line: Color) {
        if (fill != null) {
            g.color = fill
            g.fillOval(r.x, r.y, r.width, r.height)
        }
        g.color = line
        g.drawOval(r.x, r.y, r.width, r.height)
    }

    override fun line(a: Point, b: Point, color: Color) {
        g.color = color
        g.drawLine(a.x, a.y, b.x, b.y)
    }

    override fun polygon(xs: IntArray, ys: IntArray, fill: Color?, line: Color) {
        if (fill != null) {
            g.color = fill
            g.fillPolygon(xs, ys, xs.size)
        }
        g.color = line
        g.drawPolygon(xs, ys, xs.size)
    }

    override fun text(s: String, x: Int, y: Int, color: Color, bold: Boolean) {
        g.color = color
        g.font = if (bold) DiagramRendering.BOLD else DiagramRendering.PLAIN
        g.drawString(s, x, y)
    }
}

/** The renderer; see the file comment. */
internal object DiagramRendering {
    val PLAIN = Font(Font.SANS_SERIF, Font.PLAIN, 12)
    val BOLD = Font(Font.SANS_SERIF, Font.BOLD, 12)
    private val metricsImage = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
    private val DEFAULT_LINE: Color = Color.BLACK
    private val PART_FILL = Color(0xFF, 0xFC, 0xE6)
    private val STATE_FILL = Color(0xE8, 0xF1, 0xFB)

    /** Draws every shown symbol of [diagram] on [g] in diagram coordinates. */
    fun paintSymbols(g: Graphics2D, diagram: DiagramPresentationElement) = paint(GraphicsCanvas(g), diagram)

    /** Draws every shown symbol of [diagram]: shapes parents first, then paths on top. */
    fun paint(canvas: Canvas, diagram: DiagramPresentationElement) {
        val symbols = diagram.allSymbols()
        symbols.filterIsInstance<ShapeElement>().forEach { paintShape(canvas, it) }
        symbols.filterIsInstance<PathElement>().forEach { paintPath(canvas, it) }
    }

    /** Width of [s] in the label font. */
    fun textWidth(s: String, bold: Boolean = false): Int {
        val g = metricsImage.createGraphics()
        try {
            return g.getFontMetrics(if (bold) BOLD else PLAIN).stringWidth(s)
        } finally {
            g.dispose()
        }
    }

    /** The text shown for a symbol: "name : Type" for typed elements, the name, or the element kind. */
    fun label(pe: PresentationElement): String {
        val e = pe.getElement() ?: return ""
        val name = (e as? NamedElement)?.name?.takeIf { it.isNotEmpty() }
        val typeName = (e as? TypedElement)?.type?.name
        return when {
            typeName != null -> "${name ?: ""} : $typeName"
            name != null -> name
            else -> e.getHumanType()
        }
    }

    private fun paintShape(c: Canvas, s: ShapeElement) {
        val r = s.getBounds()
        val line = s.getLineColor() ?: DEFAULT_LINE
        when {
            // the body of a region has the region as element, the region view draws it
            SymbolGeometry.isBody(s) -> return
            s is DiagramFrameView -> paintFrame(c, s, r, line)
            s is RegionView -> c.rect(r, s.getFillColor(), s.getLineColor() ?: Color.GRAY, 0, true)
            s is PortView -> {
                c.rect(r, s.getFillColor() ?: Color.WHITE, line)
                val (x, y) = portLabelAt(s)
                c.text(label(s), x, y, line)
            }
            s.getElement() is Pseudostate -> c.ellipse(r, s.getFillColor() ?: Color.BLACK, line)
            s is StateView -> {
                c.rect(r, s.getFillColor() ?: STATE_FILL, line, 20)
                centredText(c, label(s), r, r.y + 16, line, true)
                if (s.getRegions()?.isNotEmpty() == true) c.line(Point(r.x, r.y + SymbolGeometry.STATE_HEADER), Point(r.x + r.width, r.y + SymbolGeometry.STATE_HEADER), line)
            }
            else -> {
                c.rect(r, s.getFillColor() ?: PART_FILL, line)
                centredText(c, label(s), r, r.y + 16, line, true)
            }
        }
    }

    /** Where a port's name goes: inside its parent, beside the port. */
    private fun portLabelAt(port: ShapeElement): Pair<Int, Int> {
        val r = port.getBounds()
        val onLeft = port.getParent()?.let { r.centerX < it.getBounds().centerX } ?: false
        val x = if (onLeft) r.x + r.width + 3 else r.x - textWidth(label(port)) - 3
        return Pair(x, r.y + r.height - 3)
    }

    /** The area the drawing of [diagram] covers: every symbol and every port name. */
    fun extent(diagram: DiagramPresentationElement): Rectangle {
        val area = diagram.getBounds()
        for (port in diagram.allSymbols().filterIsInstance<PortView>()) {
            val (x, y) = portLabelAt(port)
            area.add(Rectangle(x, y - 12, textWidth(label(port)), 14))
        }
        return area
    }

    private fun paintFrame(c: Canvas, s: ShapeElement, r: Rectangle, line: Color) {
        c.rect(r, s.getFillColor(), line)
        val diagram = s.getElement() as? Diagram
        val kind = when {
            diagram == null -> ""
            diagram.typeName.contains("Internal Block") -> "ibd "
            diagram.typeName.contains("State Machine") -> "stm "
            else -> ""
        }
        val context = diagram?.owner
        val contextText = context?.let { "[${it.getHumanType()}] ${(it as? NamedElement)?.name.orEmpty()} " }.orEmpty()
        val text = kind + contextText + "[${diagram?.name.orEmpty()}]"
        val w = textWidth(text) + 16
        c.polygon(
            intArrayOf(r.x, r.x + w, r.x + w, r.x + w - 8, r.x),
            intArrayOf(r.y, r.y, r.y + 12, r.y + 20, r.y + 20),
            s.getFillColor() ?: Color.WHITE, line,
        )
        c.text(text, r.x + 5, r.y + 15, line)
    }

    private fun centredText(c: Canvas, text: String, r: Rectangle, baseline: Int, color: Color, bold: Boolean) {
        if (text.isEmpty()) return
        c.text(text, r.x + maxOf(4, (r.width - textWidth(text, bold)) / 2), baseline, color, bold)
    }

    private fun paintPath(c: Canvas, p: PathElement) {
        val (a, b) = pathEnds(p)
        val color = p.getLineColor() ?: DEFAULT_LINE
        c.line(a, b, color)
        if (p.getElement() is Transition) arrowHead(c, a, b, color)
        val name = (p.getElement() as? NamedElement)?.name
        if (!name.isNullOrEmpty()) c.text(name, (a.x + b.x) / 2 + 4, (a.y + b.y) / 2 - 4, color)
    }

    private fun arrowHead(c: Canvas, a: Point, b: Point, color: Color) {
        val angle = Math.atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble())
        val xs = IntArray(3)
        val ys = IntArray(3)
        xs[0] = b.x; ys[0] = b.y
        xs[1] = (b.x - 10 * Math.cos(angle - 0.4)).toInt(); ys[1] = (b.y - 10 * Math.sin(angle - 0.4)).toInt()
        xs[2] = (b.x - 10 * Math.cos(angle + 0.4)).toInt(); ys[2] = (b.y - 10 * Math.sin(angle + 0.4)).toInt()
        c.polygon(xs, ys, color, color)
    }

    /** The two end points of [p]: the line between the end symbols' centres, cut at their borders. */
    fun pathEnds(p: PathElement): Pair<Point, Point> {
        val ra = p.getClient().getBounds()
        val rb = p.getSupplier().getBounds()
        val ca = Point(ra.centerX.toInt(), ra.centerY.toInt())
        val cb = Point(rb.centerX.toInt(), rb.centerY.toInt())
        return Pair(border(ra, ca, cb), border(rb, cb, ca))
    }

    /** Where the line from [from] (the centre of [r]) towards [to] leaves [r]. */
    private fun border(r: Rectangle, from: Point, to: Point): Point {
        val dx = (to.x - from.x).toDouble()
        val dy = (to.y - from.y).toDouble()
        if (dx == 0.0 && dy == 0.0) return from
        val sx = if (dx != 0.0) (r.width / 2.0) / Math.abs(dx) else Double.MAX_VALUE
        val sy = if (dy != 0.0) (r.height / 2.0) / Math.abs(dy) else Double.MAX_VALUE
        val s = minOf(sx, sy, 1.0)
        return Point((from.x + dx * s).toInt(), (from.y + dy * s).toInt())
    }
}
