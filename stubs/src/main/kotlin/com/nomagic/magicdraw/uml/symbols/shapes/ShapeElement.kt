/*
 * Plain stand-in of the host tool's shape symbols: a shape is a box with bounds that can hold
 * nested shapes; the views below are the kinds the stand-in picks from the shown element
 * (PresentationElementsManager chooses them).
 */
package com.nomagic.magicdraw.uml.symbols.shapes

import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element

/** A box-shaped symbol; the view for elements without a more specific one. */
open class ShapeElement(element: Element?) : PresentationElement(element)

/** The symbol of a part property: a box inside the IBD frame or inside another part. */
class PartView(element: Element?) : ShapeElement(element)

/** The symbol of a port: a small square sitting on its parent symbol's border. */
class PortView(element: Element?) : ShapeElement(element)

/** The frame of an IBD or state machine diagram; its element is the diagram. */
class DiagramFrameView(element: Element?) : ShapeElement(element)

/** The symbol of a region inside a composite state; its first child is the region's body shape. */
class RegionView(element: Element?) : ShapeElement(element)

/** The symbol of a state; a composite state holds one [RegionView] per region, stacked. */
class StateView(element: Element?) : ShapeElement(element) {
    /** The region symbols of this state, in drawing order (empty for a simple state). */
    fun getRegions(): List<RegionView>? = presentationElements.filterIsInstance<RegionView>()

    /** Property form of [getRegions]. */
    val regions: List<RegionView>?
        @JvmName("regionsProperty") get() = getRegions()
}
