/*
 * Plain stand-in of the host tool's API (not the host itself): model edit sessions. Each project
 * has at most one open session; the changes made inside it become one undo/redo command.
 */
package com.nomagic.magicdraw.openapi.uml

import com.nomagic.magicdraw.core.Project

/** Opens, closes and cancels model edit sessions. */
class SessionManager private constructor() {
    /** True while [project] has an open session. */
    fun isSessionCreated(project: Project): Boolean = project.getCommandHistory().isSessionOpen()

    /** Runs [runnable] inside a session named [name] (see [callInsideSession]). */
    fun executeInsideSession(project: Project, name: String, runnable: Runnable) {
        callInsideSession(project, name) { runnable.run() }
    }

    /**
     * Runs [block] inside a new session named [name] and closes it, making its changes one
     * undoable command; when [block] throws, the session is cancelled (its changes reverted) and
     * the error passed on. When a session is already open, [block] simply joins it.
     */
    fun <T> callInsideSession(project: Project, name: String, block: () -> T): T {
        if (isSessionCreated(project)) return block()
        val history = project.getCommandHistory()
        history.openSession(name)
        val result = try {
            block()
        } catch (t: Throwable) {
            history.cancelSession()
            throw t
        }
        history.closeSession()
        return result
    }

    companion object {
        private val instance = SessionManager()

        /** The session manager. */
        @JvmStatic
        fun getInstance(): SessionManager = instance
    }
}
