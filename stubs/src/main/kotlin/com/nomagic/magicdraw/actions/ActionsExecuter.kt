/*
 * Plain stand-in of the host tool's actions executer: runs a diagram layouter on a diagram (the
 * application's quick layout goes through it too).
 */
package com.nomagic.magicdraw.actions

import com.nomagic.magicdraw.uml.symbols.AbstractDiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.layout.DiagramLayouter

/** Runs layouts. */
class ActionsExecuter private constructor() {
    companion object {
        /** Runs [layouter] on [diagram]: its selected shapes, or all of it when nothing is selected. */
        @JvmStatic
        fun runLayoutTask(layouter: DiagramLayouter, diagram: AbstractDiagramPresentationElement) {
            layouter.layout(diagram)
        }
    }
}
