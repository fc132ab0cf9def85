/*
 * Base of the plug-in's menu actions. A subclass says when it applies (checkAvailability) and what
 * it does (actionToPerform); its annotations give its name and category (@MDAction), the menus it
 * appears in (@MenuAction, @BrowserAction, @DiagramAction) and whether listeners are paused while
 * it runs (@DeactivateListener). The execute*Action methods run it: availability first, then the
 * action inside one model session of the active project that stays open for the whole action, so
 * all its changes form one undo step. HostAction is the MDAction the host's menus show for it.
 */
package com.brinera.omf.omf_core_framework.feature.registrables.actions

import com.nomagic.magicdraw.actions.MDAction as HostMDAction
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.brinera.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction
import com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations.MenuAction
import com.brinera.omf.omf_core_framework.feature.mcp.McpListenerPause
import com.brinera.omf.omf_core_framework.utils.OMFUtils
import java.awt.event.ActionEvent

/**
 * A plug-in action run on a selection of model elements.
 */
abstract class AUIAction : UIAction {

    /** True when this action applies to [selectedElements]; the action is only run when it does. */
    abstract fun checkAvailability(selectedElements: List<Element>): Boolean

    /** Does the action's work on [selectedElements], inside the model session opened for it. */
    abstract fun actionToPerform(selectedElements: List<Element>)

    /** The diagram the action runs on while it runs as a diagram action; null otherwise. */
    var diagram: DiagramPresentationElement? = null
        protected set

    private val annotation: MDAction? get() = javaClass.getAnnotation(MDAction::class.java)

    /** The action's name, from `@MDAction.actionName` (the class name without the annotation). */
    val name: String get() = annotation?.actionName ?: javaClass.simpleName

    /** The menu category holding the action, from `@MDAction.category` (empty without the annotation). */
    val category: String get() = annotation?.category ?: ""

    /** True when the action is in the host's main menu (`@MenuAction`). */
    val isMenuAction: Boolean get() = javaClass.isAnnotationPresent(MenuAction::class.java)

    /** True when the action is in the containment-tree context menu (`@BrowserAction`). */
    val isBrowserAction: Boolean get() = javaClass.isAnnotationPresent(BrowserAction::class.java)

    /** True when the action is in the diagram context menu (`@DiagramAction`). */
    val isDiagramAction: Boolean get() = javaClass.isAnnotationPresent(DiagramAction::class.java)

    /** True when the plug-in's listeners are paused while the action runs (`@DeactivateListener`). */
    private val isDeactivatingListeners: Boolean get() = javaClass.isAnnotationPresent(DeactivateListener::class.java)

    /** Prepares the action for a new run: forgets the diagram of an earlier run. */
    fun init() {
        diagram = null
    }

    /** Runs the action as a main-menu action on [selectedElements]. */
    fun executeMenuAction(selectedElements: List<Element>) = execute(selectedElements, null)

    /** Runs the action as a containment-tree action on [selectedElements]. */
    fun executeBrowserAction(selectedElements: List<Element>) = execute(selectedElements, null)

    /** Runs the action as a diagram action on [selectedElements], on the active diagram. */
    fun executeDiagramAction(selectedElements: List<Element>) =
        executeDiagramAction(selectedElements, OMFUtils.getActiveDiagram())

    /** Runs the action as a diagram action on [selectedElements], on [diagramPe] (the diagram whose menu was used). */
    fun executeDiagramAction(selectedElements: List<Element>, diagramPe: DiagramPresentationElement?) =
        execute(selectedElements, diagramPe)

    /**
     * Checks availability (throws IllegalStateException when the action does not apply), then
     * runs [actionToPerform] with the listeners paused when the class asks for it, inside one
     * session of the active project. Without an open project, or inside a session that is already
     * open, the action runs as it is. A failing action cancels its session and its error goes on.
     */
    private fun execute(selectedElements: List<Element>, diagramPe: DiagramPresentationElement?) {
        diagram = diagramPe
        try {
            if (!checkAvailability(selectedElements)) {
                throw IllegalStateException("$name is not available for the selected elements")
            }
            if (isDeactivatingListeners) {
                McpListenerPause.run { inSession(selectedElements) }
            } else {
                inSession(selectedElements)
            }
        } finally {
            diagram = null
        }
    }

    private fun inSession(selectedElements: List<Element>) {
        val project = OMFUtils.getProject() ?: return actionToPerform(selectedElements)
        SessionManager.getInstance().callInsideSession(project, name) { actionToPerform(selectedElements) }
    }

    /**
     * The host-menu form of an [AUIAction]: enabled while [available] says so, and running
     * [perform] when chosen. A failure is written to the system console.
     */
    class HostAction(
        /** The plug-in action shown by this menu entry. */
        private val action: AUIAction,
        id: String,
        private val available: () -> Boolean,
        private val perform: () -> Unit
    ) : HostMDAction(id, action.name, null, null) {

        /** Enables the entry when the action applies to the current selection. */
        override fun updateState() {
            isEnabled = runCatching { available() }.getOrDefault(false)
        }

        /** Runs the action; its failure is logged, not thrown into the host's menu. */
        override fun actionPerformed(e: ActionEvent?) {
            try {
                perform()
            } catch (t: Throwable) {
                OMFLogger.warnToSystemConsole("${action.name} failed: ${t.message ?: t.javaClass.simpleName}")
            }
        }
    }
}
