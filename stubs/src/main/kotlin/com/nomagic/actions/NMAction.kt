/*
 * Plain stand-in of the host tool's base action: a Swing action with an id, a name and an
 * optional accelerator, whose state is refreshed by updateState() before it is shown or run.
 */
package com.nomagic.actions

import javax.swing.AbstractAction
import javax.swing.KeyStroke

/** A named action with an id; menus and context menus show it. */
abstract class NMAction(private val actionId: String?, name: String?, keyStroke: KeyStroke?) : AbstractAction(name) {
    init {
        if (keyStroke != null) putValue(ACCELERATOR_KEY, keyStroke)
    }

    /** The action's id. */
    fun getID(): String = actionId ?: ""

    /** The action's name as menus show it. */
    fun getName(): String = getValue(NAME) as? String ?: ""

    /** Refreshes the enabled state (and the like); the host calls it before showing or running the action. */
    open fun updateState() {}
}
