/*
 * Plain stand-in of the host tool's base class of diagram symbols: the symbol of a whole diagram,
 * holding the diagram's top-level symbols.
 */
package com.nomagic.magicdraw.uml.symbols

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram

/** The symbol of a whole diagram; [DiagramPresentationElement] is the one the stand-in creates. */
abstract class AbstractDiagramPresentationElement(diagram: Diagram) : PresentationElement(diagram)
