/*
 * Plain stand-in of the host tool's reshape modes: which handle of a shape a reshape drags.
 */
package com.dassault_systemes.modeler.foundation.diagram.symbols

/** The handle a reshape drags. */
enum class ReshapeMode {
    /** The bottom-right corner: the top-left corner stays, the size changes. */
    BOTTOM_RIGHT_CORNER,
}
