/*
 * Plain stand-in of the host tool's actions category: a named group of actions, shown as a menu
 * (or, when nested, as a submenu of the menu that holds it).
 */
package com.nomagic.actions

import java.awt.event.ActionEvent
import java.util.concurrent.CopyOnWriteArrayList

/** A group of actions named [name]; it may itself be added to another category. */
open class ActionsCategory(id: String?, name: String?) : NMAction(id, name, null) {
    private val actions = CopyOnWriteArrayList<NMAction>()
    private var nested = false

    /** Adds [action] (an action or another category) at the end. */
    fun addAction(action: NMAction) {
        actions.add(action)
    }

    /** The actions of this category, in order. */
    fun getActions(): List<NMAction> = ArrayList(actions)

    /** Shows this category as a submenu (true) or inline in its holder (false). */
    fun setNested(nested: Boolean) {
        this.nested = nested
    }

    /** Whether this category shows as a submenu. */
    fun isNested(): Boolean = nested

    /** A category does nothing when run. */
    override fun actionPerformed(e: ActionEvent?) {}
}
