/*
 * Plain stand-in of the host tool's configurators registry: plug-ins add configurators for the
 * main menu, the containment tree's context menu and diagram context menus (per diagram type, or
 * "Any Diagram"); the stand-in's window and tests build each menu from them.
 */
package com.nomagic.magicdraw.actions

import com.nomagic.actions.ActionsManager
import com.nomagic.magicdraw.ui.browser.ContainmentTree
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import java.util.concurrent.CopyOnWriteArrayList

/** The configurators registry; see the file comment. */
class ActionsConfiguratorsManager private constructor() {
    private val mainMenu = CopyOnWriteArrayList<AMConfigurator>()
    private val browserContext = CopyOnWriteArrayList<BrowserContextAMConfigurator>()
    private val diagramContext = CopyOnWriteArrayList<Pair<String, DiagramContextAMConfigurator>>()

    /** Called after any configurator was added or removed (the window rebuilds its menus). */
    internal val changeListeners = CopyOnWriteArrayList<() -> Unit>()

    /** Adds a main menu configurator. */
    fun addMainMenuConfigurator(configurator: AMConfigurator) {
        mainMenu.add(configurator)
        changed()
    }

    /** Removes a main menu configurator. */
    fun removeMainMenuConfigurator(configurator: AMConfigurator) {
        mainMenu.remove(configurator)
        changed()
    }

    /** Adds a containment tree context menu configurator. */
    fun addContainmentBrowserContextConfigurator(configurator: BrowserContextAMConfigurator) {
        browserContext.add(configurator)
        changed()
    }

    /** Removes a containment tree context menu configurator. */
    fun removeContainmentBrowserContextConfigurator(configurator: BrowserContextAMConfigurator) {
        browserContext.remove(configurator)
        changed()
    }

    /** Adds a context menu configurator for diagrams of [diagramType] ("Any Diagram": every diagram). */
    fun addDiagramContextConfigurator(diagramType: String, configurator: DiagramContextAMConfigurator) {
        diagramContext.add(diagramType to configurator)
        changed()
    }

    /** Removes a diagram context menu configurator added for [diagramType]. */
    fun removeDiagramContextConfigurator(diagramType: String, configurator: DiagramContextAMConfigurator) {
        diagramContext.remove(diagramType to configurator)
        changed()
    }

    /** The main menu as the configurators fill it now (stand-in helper for the window and tests). */
    fun mainMenuActions(): ActionsManager {
        val manager = ActionsManager()
        mainMenu.forEach { it.configure(manager) }
        return manager
    }

    /** The containment tree's context menu for [tree]'s selection (stand-in helper). */
    fun browserContextActions(tree: ContainmentTree): ActionsManager {
        val manager = ActionsManager()
        browserContext.forEach { it.configure(manager, tree) }
        return manager
    }

    /** The context menu of [diagram] for the [selected] symbols (stand-in helper). */
    fun diagramContextActions(diagram: DiagramPresentationElement, selected: List<PresentationElement>): ActionsManager {
        val manager = ActionsManager()
        val type = diagram.diagramType.type
        for ((diagramType, configurator) in diagramContext) {
            if (diagramType == ANY_DIAGRAM || diagramType == type) {
                configurator.configure(manager, diagram, selected.toTypedArray(), selected.firstOrNull())
            }
        }
        return manager
    }

    private fun changed() = changeListeners.forEach { it() }

    companion object {
        /** The diagram type name that matches every diagram. */
        const val ANY_DIAGRAM = "Any Diagram"

        private val INSTANCE = ActionsConfiguratorsManager()

        /** The registry. */
        @JvmStatic
        fun getInstance(): ActionsConfiguratorsManager = INSTANCE
    }
}
