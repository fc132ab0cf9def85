/*
 * Plain stand-in of the host tool's diagram surface painter: something added to a diagram surface
 * that paints over the symbols each time the surface is drawn.
 */
package com.nomagic.magicdraw.ui

import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import java.awt.Graphics

/** Paints over a diagram; subclasses override [paint]. */
open class DiagramSurfacePainter {
    /** Paints on [graphics] (diagram coordinates) over the symbols of [diagram]; does nothing here. */
    open fun paint(graphics: Graphics, diagram: DiagramPresentationElement) {}
}
