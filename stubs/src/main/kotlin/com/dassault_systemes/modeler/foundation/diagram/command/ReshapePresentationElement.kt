/*
 * Plain stand-in of the host tool's reshape command: gives a shape new bounds through the
 * presentation elements manager, so ports follow and parents grow.
 */
package com.dassault_systemes.modeler.foundation.diagram.command

import com.dassault_systemes.modeler.foundation.diagram.symbols.ReshapeMode
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import java.awt.Rectangle

/** Reshapes [shape] to [bounds] when executed. */
class ReshapePresentationElement(private val shape: ShapeElement, private val bounds: Rectangle) {
    private var mode: ReshapeMode? = null

    /** Sets the dragged handle; with [ReshapeMode.BOTTOM_RIGHT_CORNER] only the size of [bounds] is used. */
    fun setReshapeMode(mode: ReshapeMode) {
        this.mode = mode
    }

    /** Applies the new bounds. */
    fun execute() {
        val current = shape.getBounds()
        val target = when (mode) {
            ReshapeMode.BOTTOM_RIGHT_CORNER -> Rectangle(current.x, current.y, bounds.width, bounds.height)
            null -> Rectangle(bounds)
        }
        PresentationElementsManager.getInstance().reshapeShapeElement(shape, target)
    }
}
