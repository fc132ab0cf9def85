/*
 * Plain stand-in of the host tool's path symbol: a line (connector, transition, other
 * relationship) between two symbols on the same diagram. Its bounds follow its two ends.
 */
package com.nomagic.magicdraw.uml.symbols.paths

import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import java.awt.Point
import java.awt.Rectangle

/** A line from [getClient] to [getSupplier] showing [element]. */
open class PathElement(
    element: Element?,
    private val from: PresentationElement,
    private val to: PresentationElement,
) : PresentationElement(element) {
    /** The symbol the path starts at. */
    fun getClient(): PresentationElement = from

    /** The symbol the path ends at. */
    fun getSupplier(): PresentationElement = to

    /** The rectangle spanned by the centres of both ends. */
    override fun getBounds(): Rectangle {
        val a = centre(from.getBounds())
        val b = centre(to.getBounds())
        return Rectangle(a).apply { add(b) }
    }

    /** Shown only while its element and both end symbols are shown and still on the diagram. */
    override fun isShown(): Boolean =
        super.isShown() && onDiagram(from) && onDiagram(to)

    private fun onDiagram(end: PresentationElement): Boolean {
        var p: PresentationElement? = end
        while (p != null) {
            if (!p.isShown()) return false
            if (p === getDiagramPresentationElement()) return true
            p = p.parent
        }
        return false
    }

    private fun centre(r: Rectangle) = Point(r.x + r.width / 2, r.y + r.height / 2)
}
