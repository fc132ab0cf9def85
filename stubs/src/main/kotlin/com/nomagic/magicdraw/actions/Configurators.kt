/*
 * Plain stand-in of the host tool's action configurator interfaces: a plug-in registers them with
 * the ActionsConfiguratorsManager, and the host asks them to fill the main menu, the containment
 * tree's context menu or a diagram's context menu each time one is built.
 */
package com.nomagic.magicdraw.actions

import com.nomagic.actions.ActionsManager
import com.nomagic.magicdraw.ui.browser.ContainmentTree
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement

/** Fills the main menu. */
fun interface AMConfigurator {
    /** Adds categories and actions to [manager]. */
    fun configure(manager: ActionsManager)
}

/** Fills the containment tree's context menu. */
fun interface BrowserContextAMConfigurator {
    /** Adds categories and actions to [manager] for the selection in [tree]. */
    fun configure(manager: ActionsManager, tree: ContainmentTree)
}

/** Fills a diagram's context menu. */
fun interface DiagramContextAMConfigurator {
    /**
     * Adds categories and actions to [manager] for the [selected] symbols of [diagram]; [requestor]
     * is the symbol the menu was opened on, or null.
     */
    fun configure(
        manager: ActionsManager,
        diagram: DiagramPresentationElement,
        selected: Array<PresentationElement>,
        requestor: PresentationElement?,
    )
}
