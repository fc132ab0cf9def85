/*
 * Plain stand-in of the host tool's action class for plug-in actions: an action with an id, a
 * name, an optional accelerator and a group.
 */
package com.nomagic.magicdraw.actions

import com.nomagic.actions.NMAction
import java.awt.event.ActionEvent
import javax.swing.KeyStroke

/** A plug-in action; subclasses do their work in [actionPerformed]. */
abstract class MDAction(id: String?, name: String?, keyStroke: KeyStroke?, private val group: String?) :
    NMAction(id, name, keyStroke) {

    /** The group the action belongs to, or null. */
    fun getGroup(): String? = group

    /** Runs the action. */
    abstract override fun actionPerformed(e: ActionEvent?)
}
