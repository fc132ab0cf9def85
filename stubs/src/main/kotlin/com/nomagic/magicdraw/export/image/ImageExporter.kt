/*
 * Plain stand-in of the host tool's diagram image export: draws a diagram's symbols into a PNG file
 * (through Graphics2D and ImageIO, with the painters of the diagram's surface on top) or an SVG file
 * (SVG text written here), and returns the image size.
 */
package com.nomagic.magicdraw.export.image

import com.nomagic.magicdraw.uml.symbols.AbstractDiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.Canvas
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.DiagramRendering
import com.nomagic.magicdraw.uml.symbols.DiagramSurface
import java.awt.Color
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Exports diagrams as images; see the file comment. */
object ImageExporter {
    /** Format code of PNG files. */
    const val PNG = 1

    /** Format code of SVG files. */
    const val SVG = 5

    private const val MARGIN = 20

    /**
     * Writes [diagram] as [format] ([PNG] or [SVG]) to [file] and returns the image's width and
     * height in pixels.
     */
    @JvmStatic
    fun export(diagram: AbstractDiagramPresentationElement, format: Int, file: File): Dimension {
        val dpe = diagram as DiagramPresentationElement
        val content = DiagramRendering.extent(dpe)
        val area = Rectangle(content.x - MARGIN, content.y - MARGIN, content.width + 2 * MARGIN, content.height + 2 * MARGIN)
        when (format) {
            PNG -> writePng(dpe, area, file)
            SVG -> writeSvg(dpe, area, file)
            else -> throw IllegalArgumentException("Unsupported image format $format (1: PNG, 5: SVG)")
        }
        return Dimension(area.width, area.height)
    }

    private fun writePng(dpe: DiagramPresentationElement, area: Rectangle, file: File) {
        val image = BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        try {
            g.color = Color.WHITE
            g.fillRect(0, 0, area.width, area.height)
            g.translate(-area.x, -area.y)
            val surface = DiagramSurface.getDiagramSurface(dpe)
            if (surface != null) surface.paint(g) else DiagramRendering.paintSymbols(g, dpe)
        } finally {
            g.dispose()
        }
        if (!ImageIO.write(image, "png", file)) throw IllegalStateException("No PNG writer available")
    }

    private fun writeSvg(dpe: DiagramPresentationElement, area: Rectangle, file: File) {
        val svg = SvgCanvas(area)
        DiagramRendering.paint(svg, dpe)
        file.writeText(svg.document(area.width, area.height))
    }

    /** A canvas writing SVG elements, shifted so [area]'s corner is the image's origin. */
    private class SvgCanvas(private val area: Rectangle) : Canvas {
        private val body = StringBuilder()

        fun document(width: Int, height: Int): String =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"$width\" height=\"$height\" viewBox=\"0 0 $width $height\"" +
                " font-family=\"sans-serif\" font-size=\"12\">\n" +
                "<rect x=\"0\" y=\"0\" width=\"$width\" height=\"$height\" fill=\"#ffffff\"/>\n" +
                body + "</svg>\n"

        private fun sx(v: Int) = v - area.x
        private fun sy(v: Int) = v - area.y
        private fun hex(c: Color?) = if (c == null) "none" else String.format("#%02x%02x%02x", c.red, c.green, c.blue)

        override fun rect(r: Rectangle, fill: Color?, line: Color, arc: Int, dashed: Boolean) {
            body.append("<rect x=\"${sx(r.x)}\" y=\"${sy(r.y)}\" width=\"${r.width}\" height=\"${r.height}\"")
            if (arc > 0) body.append(" rx=\"${arc / 2}\" ry=\"${arc / 2}\"")
            body.append(" fill=\"${hex(fill)}\" stroke=\"${hex(line)}\"")
            if (dashed) body.append(" stroke-dasharray=\"5,4\"")
            body.append("/>\n")
        }

        override fun ellipse(r: Rectangle, fill: Color?, line: Color) {
            body.append("<ellipse cx=\"${sx(r.x) + r.width / 2.0}\" cy=\"${sy(r.y) + r.height / 2.0}\" rx=\"${r.width / 2.0}\" ry=\"${r.height / 2.0}\"")
            body.append(" fill=\"${hex(fill)}\" stroke=\"${hex(line)}\"/>\n")
        }

        override fun line(a: Point, b: Point, color: Color) {
            body.append("<line x1=\"${sx(a.x)}\" y1=\"${sy(a.y)}\" x2=\"${sx(b.x)}\" y2=\"${sy(b.y)}\" stroke=\"${hex(color)}\"/>\n")
        }

        override fun polygon(xs: IntArray, ys: IntArray, fill: Color?, line: Color) {
            val points = xs.indices.joinToString(" ") { "${sx(xs[it])},${sy(ys[it])}" }
            body.append("<polygon points=\"$points\" fill=\"${hex(fill)}\" stroke=\"${hex(line)}\"/>\n")
        }

        override fun text(s: String, x: Int, y: Int, color: Color, bold: Boolean) {
            val escaped = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            body.append("<text x=\"${sx(x)}\" y=\"${sy(y)}\" fill=\"${hex(color)}\"")
            if (bold) body.append(" font-weight=\"bold\"")
            body.append(">$escaped</text>\n")
        }
    }
}
