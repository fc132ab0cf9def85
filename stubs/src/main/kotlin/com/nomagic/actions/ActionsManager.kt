/*
 * Plain stand-in of the host tool's actions manager: the categories a configurator fills for one
 * menu (the main menu, a containment tree or diagram context menu).
 */
package com.nomagic.actions

/** The categories of one menu; see the file comment. */
class ActionsManager {
    private val categories = ArrayList<ActionsCategory>()

    /** Adds [category] at the end. */
    fun addCategory(category: ActionsCategory) {
        categories.add(category)
    }

    /** The categories, in order. */
    fun getCategories(): List<ActionsCategory> = ArrayList(categories)

    /** The first action (searched through nested categories too) whose id is [id], or null. */
    fun getActionFor(id: String): NMAction? {
        fun find(actions: List<NMAction>): NMAction? {
            for (a in actions) {
                if (a.getID() == id) return a
                if (a is ActionsCategory) find(a.getActions())?.let { return it }
            }
            return null
        }
        return find(categories)
    }
}
