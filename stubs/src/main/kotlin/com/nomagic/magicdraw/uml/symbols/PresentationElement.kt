/*
 * Plain stand-in of the host tool's presentation element (a symbol on a diagram): it shows one
 * model element, has bounds in diagram coordinates, a parent symbol and nested symbols, and fill and
 * line colours. Symbols of removed model elements are left out of every listing, so they disappear
 * from the diagram (and come back if an undo revives the element).
 */
package com.nomagic.magicdraw.uml.symbols

import com.nomagic.magicdraw.uml.BaseElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import java.awt.Color
import java.awt.Rectangle
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** A symbol on a diagram; see the file comment. */
abstract class PresentationElement(private val shownElement: Element?) : BaseElement {
    private val symbolId = "PE_" + UUID.randomUUID()

    /** The symbol this one is nested in; null for a diagram or a removed symbol. */
    internal var parentSymbol: PresentationElement? = null

    /** Nested symbols in drawing order, removed elements' symbols included. */
    internal val childSymbols = CopyOnWriteArrayList<PresentationElement>()

    /** Bounds in diagram coordinates. */
    internal var area = Rectangle()

    private var fill: Color? = null
    private var useFill = true
    private var line: Color? = null

    /** The symbol's own id (not the element's); project element lookups find symbols by it. */
    override fun getID(): String = symbolId

    /** The shown element's human name, or the symbol kind when it shows none. */
    override fun getHumanName(): String = shownElement?.getHumanName() ?: getHumanType()

    /** Property form of [getHumanName]. */
    val humanName: String
        @JvmName("humanNameProperty") get() = getHumanName()

    /** The symbol kind, e.g. "PartView". */
    override fun getHumanType(): String = javaClass.simpleName

    /** The model element this symbol shows (the diagram for a diagram symbol). */
    fun getElement(): Element? = shownElement

    /** Property form of [getElement]. */
    val element: Element?
        @JvmName("elementProperty") get() = shownElement

    /** The symbol this one is nested in, or null at the top. */
    fun getParent(): PresentationElement? = parentSymbol

    /** Property form of [getParent]. */
    val parent: PresentationElement?
        @JvmName("parentProperty") get() = parentSymbol

    /** The nested symbols that are shown (symbols of removed elements are left out). */
    val presentationElements: List<PresentationElement>
        get() = childSymbols.filter { it.isShown() }

    /** A copy of the bounds in diagram coordinates (callers may change the copy freely). */
    open fun getBounds(): Rectangle = Rectangle(area)

    /** Property form of [getBounds]. */
    val bounds: Rectangle
        @JvmName("boundsProperty") get() = getBounds()

    /** Sets the fill colour (called by reflection and by the property setter). */
    fun setFillColor(color: Color) {
        fill = color
        useFill = true
    }

    /** The fill colour set on this symbol, or null when it uses the default. */
    fun getFillColor(): Color? = if (useFill) fill else null

    /** Sets the line (pen) colour. */
    fun setLineColor(color: Color) {
        line = color
    }

    /** The line colour set on this symbol, or null when it uses the default. */
    fun getLineColor(): Color? = line

    /** Switches the set fill colour on or off (the USE_FILL_COLOR property). */
    internal fun setUseFillColor(use: Boolean) {
        useFill = use
    }

    /** The diagram this symbol is on, or null once it was deleted. */
    fun getDiagramPresentationElement(): DiagramPresentationElement? {
        var p: PresentationElement? = this
        while (p != null) {
            if (p is DiagramPresentationElement) return p
            p = p.parentSymbol
        }
        return null
    }

    /** False when the shown element was removed from the model. */
    internal open fun isShown(): Boolean = shownElement?.isInvalid != true

    override fun toString(): String = "${getHumanType()}[${shownElement?.getHumanName()}]"
}
