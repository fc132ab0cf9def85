/*
 * Undoes and redoes the last model session of the open project through the host's command history
 * (each closed session is one step there).
 */
package com.brinera.omf.omf_core_framework.errors.cancelsession

import com.brinera.omf.omf_core_framework.utils.OMFUtils

/**
 * Undo and redo of the open project's sessions.
 */
object UndoManager {

    /** Reverts the last session of the open project; throws when no project is open or nothing can be undone. */
    @JvmStatic
    fun undo() {
        val history = OMFUtils.requireProject().getCommandHistory()
        if (!history.canUndo()) throw IllegalStateException("Nothing to undo")
        history.undo()
    }

    /** Replays the last undone session of the open project; throws when no project is open or nothing can be redone. */
    @JvmStatic
    fun redo() {
        val history = OMFUtils.requireProject().getCommandHistory()
        if (!history.canRedo()) throw IllegalStateException("Nothing to redo")
        history.redo()
    }
}
