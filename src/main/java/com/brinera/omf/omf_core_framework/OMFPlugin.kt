/*
 * The OMF plug-in class the host starts (named by plugin.xml). init() creates the plug-in's group
 * in the host's environment options, then registers the features in order: MCP, relay bridge,
 * focus guard, display, profile wrapper, merge. It hands their actions to the host's menus:
 * @MenuAction actions to the main menu, @BrowserAction actions to the containment-tree context
 * menu and @DiagramAction actions to the diagram context menu, each under its @MDAction category.
 * When the host reports that it has started, each feature's start hooks run once. close()
 * takes the actions out of the menus and unregisters every feature, the last registered first.
 */
package com.brinera.omf.omf_core_framework

import com.nomagic.actions.ActionsCategory
import com.nomagic.actions.ActionsManager
import com.nomagic.magicdraw.actions.ActionsConfiguratorsManager
import com.nomagic.magicdraw.actions.AMConfigurator
import com.nomagic.magicdraw.actions.BrowserContextAMConfigurator
import com.nomagic.magicdraw.actions.DiagramContextAMConfigurator
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.options.AbstractPropertyOptionsGroup
import com.nomagic.magicdraw.plugins.Plugin
import com.nomagic.magicdraw.ui.browser.ContainmentTree
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.brinera.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.brinera.omf.omf_core_framework.feature.OMFFeature
import com.brinera.omf.omf_core_framework.feature.bridge.BridgeFeature
import com.brinera.omf.omf_core_framework.feature.focusguard.FocusGuardFeature
import com.brinera.omf.omf_core_framework.feature.mcp.DefaultMCPFeature
import com.brinera.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.brinera.omf.omf_core_framework.feature.registrables.hooks.magicdraw.AOnMagicDrawStartHook
import com.brinera.omf.omf_core_framework.utils.OMFUtils
import com.brinera.omf.omf_public_features.display.EnhancedDisplayFeature
import com.brinera.omf.omf_public_features.generateProfileClassWrapper.ProfileWrapperMcpFeature
import com.brinera.omf.omf_public_features.mergefeature.MergeFeature
import java.util.Optional
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The OMF plug-in.
 */
class OMFPlugin : Plugin() {

    private val registered = CopyOnWriteArrayList<OMFFeature>()
    private var optionsGroup: AbstractPropertyOptionsGroup? = null

    @Volatile
    private var started = false

    @Volatile
    private var closed = false

    /** The registered features, in registration order. */
    val features: List<OMFFeature> get() = registered.toList()

    /** The plug-in's group in the host's environment options; empty before [init]. */
    val environmentOptionsGroup: Optional<AbstractPropertyOptionsGroup> get() = Optional.ofNullable(optionsGroup)

    private val mainMenuConfigurator = object : AMConfigurator {
        override fun configure(manager: ActionsManager) {
            addToMenu(manager, actions().filter { it.isMenuAction }) { action ->
                AUIAction.HostAction(
                    action,
                    "${action.javaClass.name}#menu",
                    available = { action.checkAvailability(OMFUtils.getSelectedBrowserElements()) },
                    perform = { action.executeMenuAction(OMFUtils.getSelectedBrowserElements()) }
                )
            }
        }
    }

    private val browserConfigurator = object : BrowserContextAMConfigurator {
        override fun configure(manager: ActionsManager, tree: ContainmentTree) {
            addToMenu(manager, actions().filter { it.isBrowserAction }) { action ->
                AUIAction.HostAction(
                    action,
                    "${action.javaClass.name}#browser",
                    available = { action.checkAvailability(tree.getSelectedElements().toList()) },
                    perform = { action.executeBrowserAction(tree.getSelectedElements().toList()) }
                )
            }
        }
    }

    private val diagramConfigurator = object : DiagramContextAMConfigurator {
        override fun configure(
            manager: ActionsManager,
            diagram: DiagramPresentationElement,
            selected: Array<PresentationElement>,
            requestor: PresentationElement?
        ) {
            val elements = selected.mapNotNull { it.element }
            addToMenu(manager, actions().filter { it.isDiagramAction }) { action ->
                AUIAction.HostAction(
                    action,
                    "${action.javaClass.name}#diagram",
                    available = { action.checkAvailability(elements) },
                    perform = { action.executeDiagramAction(elements, diagram) }
                )
            }
        }
    }

    /**
     * Creates the environment options group, registers the features, puts their actions in the
     * host's menus and arranges for the start hooks to run when the host has started.
     */
    override fun init() {
        optionsGroup = createEnvironmentOptionsGroup()
        listOf(
            DefaultMCPFeature(),
            BridgeFeature(),
            FocusGuardFeature(),
            EnhancedDisplayFeature(),
            ProfileWrapperMcpFeature(),
            MergeFeature()
        ).forEach { register(it) }

        val configurators = ActionsConfiguratorsManager.getInstance()
        configurators.addMainMenuConfigurator(mainMenuConfigurator)
        configurators.addContainmentBrowserContextConfigurator(browserConfigurator)
        configurators.addDiagramContextConfigurator(ANY_DIAGRAM, diagramConfigurator)

        Application.getInstance().addStartupListener(Runnable { runStartHooks() })
    }

    /** Takes the actions out of the host's menus and unregisters every feature; always true. */
    override fun close(): Boolean {
        closed = true
        val configurators = ActionsConfiguratorsManager.getInstance()
        configurators.removeMainMenuConfigurator(mainMenuConfigurator)
        configurators.removeContainmentBrowserContextConfigurator(browserConfigurator)
        configurators.removeDiagramContextConfigurator(ANY_DIAGRAM, diagramConfigurator)
        registered.reversed().forEach { feature ->
            try {
                feature.unregister()
            } catch (e: Exception) {
                OMFLogger.warnToSystemConsole("Feature ${feature.name} failed to unregister: ${e.message}")
            }
        }
        registered.clear()
        return true
    }

    /** The plug-in runs in any host that loads it. */
    override fun isSupported(): Boolean = true

    /** The plug-in's group, reused when an earlier start of the plug-in left it in the environment options. */
    private fun createEnvironmentOptionsGroup(): AbstractPropertyOptionsGroup {
        val environmentOptions = Application.getInstance().environmentOptions
        environmentOptions.getGroup(ENVIRONMENT_OPTIONS_GROUP_ID)?.let { return it }
        val group = object : AbstractPropertyOptionsGroup(ENVIRONMENT_OPTIONS_GROUP_ID, ENVIRONMENT_OPTIONS_GROUP_NAME) {}
        environmentOptions.addGroup(group)
        return group
    }

    /** Registers [feature]; a feature that fails to register is left out, with a warning. */
    private fun register(feature: OMFFeature) {
        try {
            feature.register(this)
            registered.add(feature)
        } catch (e: Exception) {
            OMFLogger.warnToSystemConsole("Feature ${feature.name} could not be registered: ${e.message}")
        }
    }

    /** Runs every start hook of the registered features, once, unless the plug-in was closed. */
    private fun runStartHooks() {
        if (started || closed) return
        started = true
        registered.forEach { feature ->
            feature.lifeCycleHooks.filterIsInstance<AOnMagicDrawStartHook>().forEach { hook ->
                try {
                    hook.onMagicDrawStart()
                } catch (e: Exception) {
                    OMFLogger.warnToSystemConsole("Start hook of ${feature.name} failed: ${e.message}")
                }
            }
        }
    }

    /** The plug-in actions of the registered features. */
    private fun actions(): List<AUIAction> =
        registered.flatMap { it.uiActions }.filterIsInstance<AUIAction>()

    /**
     * Adds a host action made by [hostAction] for each of [actions] to [manager], in the category
     * named by the action's @MDAction category (created, as a submenu, when missing).
     */
    private fun addToMenu(
        manager: ActionsManager,
        actions: List<AUIAction>,
        hostAction: (AUIAction) -> AUIAction.HostAction
    ) {
        actions.groupBy { it.category }.forEach { (category, inCategory) ->
            val menu = manager.getCategories().firstOrNull { it.getID() == category }
                ?: ActionsCategory(category, category).also {
                    it.setNested(true)
                    manager.addCategory(it)
                }
            inCategory.forEach { action ->
                menu.addAction(hostAction(action).also { it.updateState() })
            }
        }
    }

    companion object {
        /** Id of the plug-in's group in the host's environment options. */
        private const val ENVIRONMENT_OPTIONS_GROUP_ID = "OMF"

        private const val ENVIRONMENT_OPTIONS_GROUP_NAME = "OMF"

        /** The host's diagram type that stands for every diagram. */
        private const val ANY_DIAGRAM = "Any Diagram"
    }
}
