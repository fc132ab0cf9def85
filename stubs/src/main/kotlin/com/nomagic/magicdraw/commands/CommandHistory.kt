/*
 * Plain stand-in of the host tool's API (not the host itself): the undo/redo history of a
 * project. A session gathers the steps model changes record; closing it adds one command to the
 * history, cancelling it reverts the steps.
 */
package com.nomagic.magicdraw.commands

import com.nomagic.magicdraw.core.Project

/** The undo/redo history of one project. */
class CommandHistory internal constructor(private val project: Project) {
    private class Step(val undo: () -> Unit, val redo: () -> Unit)

    private class Command(val name: String) {
        val steps = ArrayList<Step>()
    }

    private val undoStack = ArrayList<Command>()
    private val redoStack = ArrayList<Command>()
    private var session: Command? = null
    private var replaying = false

    /**
     * Records one change as an undo/redo step of the open session and marks the project dirty.
     * Changes made while undoing or redoing, or outside a session, are not recorded.
     */
    @Synchronized
    fun record(undo: () -> Unit, redo: () -> Unit) {
        if (replaying) return
        project.markDirty()
        session?.steps?.add(Step(undo, redo))
    }

    /** Opens a session named [name]; fails when one is already open. */
    @Synchronized
    internal fun openSession(name: String) {
        check(session == null) { "A session is already created for ${project.name}" }
        session = Command(name)
    }

    /** True while a session is open. */
    @Synchronized
    internal fun isSessionOpen(): Boolean = session != null

    /** Closes the open session; a session with changes becomes the next command to undo. */
    @Synchronized
    internal fun closeSession() {
        val command = session ?: throw IllegalStateException("No session is created for ${project.name}")
        session = null
        if (command.steps.isNotEmpty()) {
            undoStack.add(command)
            redoStack.clear()
        }
    }

    /** Reverts the changes of the open session and closes it. */
    @Synchronized
    internal fun cancelSession() {
        val command = session ?: return
        session = null
        replay { command.steps.asReversed().forEach { it.undo() } }
    }

    /** Reverts the last closed session. */
    @Synchronized
    fun undo() {
        check(session == null) { "Cannot undo while a session is open" }
        val command = undoStack.removeLastOrNull() ?: return
        replay { command.steps.asReversed().forEach { it.undo() } }
        redoStack.add(command)
    }

    /** Replays the last undone session. */
    @Synchronized
    fun redo() {
        check(session == null) { "Cannot redo while a session is open" }
        val command = redoStack.removeLastOrNull() ?: return
        replay { command.steps.forEach { it.redo() } }
        undoStack.add(command)
    }

    /** True when a closed session can be undone. */
    @Synchronized
    fun canUndo(): Boolean = session == null && undoStack.isNotEmpty()

    /** True when an undone session can be redone. */
    @Synchronized
    fun canRedo(): Boolean = session == null && redoStack.isNotEmpty()

    /** The name of the session [undo] would revert, or null. */
    @Synchronized
    fun getUndoCommandName(): String? = undoStack.lastOrNull()?.name

    private fun replay(block: () -> Unit) {
        replaying = true
        try {
            block()
        } finally {
            replaying = false
        }
        project.markDirty()
    }
}
