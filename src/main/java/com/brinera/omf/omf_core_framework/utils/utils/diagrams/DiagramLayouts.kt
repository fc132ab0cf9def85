/*
 * Keeps an ordered list of layout strategies and sends a diagram to the first one that accepts it,
 * with a quick-layout fallback. Notes are cleared at each dispatch and filled through report, so
 * getLastReport covers only the latest layout. The other helpers serve strategies: laying out a
 * selected subset, running edits in a model session, and letting Swing process pending events.
 */
package com.brinera.omf.omf_core_framework.utils.utils.diagrams

import com.nomagic.magicdraw.actions.ActionsExecuter
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import java.awt.Toolkit
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

/**
 * Holder for [DiagramLayoutStrategy] implementations and the shared helpers used to finish a layout.
 *
 * The active strategy is the first registered one whose [DiagramLayoutStrategy.appliesTo] matches
 * the diagram. If none matches, the diagram falls back to MagicDraw's quick layout.
 *
 * [layoutSelection] routes through [ActionsExecuter.runLayoutTask] to lay out a subset of shapes.
 *
 * Custom strategies are added with [register] and are consulted before the built-in
 * [StateMachineDiagramLayout]. [report] lets a strategy record notes about its decisions,
 * readable afterwards through [getLastReport].
 */
object DiagramLayouts {
    /** Name returned by [layout] when the quick layout fallback was used. */
    const val QUICK_LAYOUT = "quickLayout"

    /**
     * Copy-on-write lets layout iterate a snapshot while strategies are registered or
     * unregistered; the list starts with StateMachineDiagramLayout alone, and because register
     * inserts at index 0 it always stays last.
     */
    private val strategies = CopyOnWriteArrayList<DiagramLayoutStrategy>(listOf(StateMachineDiagramLayout))

    // Collected by a strategy while it works (see [report]); cleared at the start of each layout.
    private val notes = CopyOnWriteArrayList<String>()

    /** Register [strategy] so it is consulted before every built-in strategy. Re-registering an equal strategy moves it to the front. */
    fun register(strategy: DiagramLayoutStrategy) {
        // Removing by equals first keeps one entry per strategy: with [A, SM], register(A) gives
        // [A, SM], not [A, A, SM].
        strategies.remove(strategy)
        strategies.add(0, strategy)
    }

    /** Remove a previously registered [strategy]. */
    fun unregister(strategy: DiagramLayoutStrategy) {
        strategies.remove(strategy)
    }

    /** A copy of the notes reported during the last layout. */
    fun getLastReport(): List<String> = ArrayList(notes)

    /** Record a note for the current layout. */
    fun report(note: String) {
        notes.add(note)
    }

    /** Lay [diagramPe] out with the first strategy whose [DiagramLayoutStrategy.appliesTo] matches, falling back to the quick layout. Returns the name used. */
    fun layout(diagramPe: DiagramPresentationElement): String {
        notes.clear()
        val strategy = strategies.firstOrNull { it.appliesTo(diagramPe) }
        if (strategy == null) {
            // The fallback goes through the application's actions executer and is not given
            // diagramPe; layoutWith opens the diagram before calling here.
            Application.getInstance().actionsManager.actionsExecuter.layout(true)
            return QUICK_LAYOUT
        }
        strategy.layout(diagramPe)
        return strategy.getName()
    }

    /** Run the diagram's default layouter on [shapes] only, restoring the previous selection afterwards. */
    fun layoutSelection(diagramPe: DiagramPresentationElement, shapes: List<PresentationElement>) {
        if (shapes.isEmpty()) return
        // A copy is kept so that later selection changes cannot alter what gets restored;
        // selecting shapes is how runLayoutTask is limited to them.
        val previous = ArrayList(diagramPe.selected)
        diagramPe.setSelected(shapes)
        try {
            ActionsExecuter.runLayoutTask(
                diagramPe.defaultDiagramLayouter,
                diagramPe,
            )
        } finally {
            diagramPe.setSelected(previous)
        }
        // The flush runs only after a successful layout, because an exception from runLayoutTask
        // leaves through the finally block before reaching it.
        flushUi()
    }

    /**
     * Run [edit] inside the model edit session for [project].
     *
     * If a session is already created, [edit] joins it; otherwise a new session named [name] is
     * executed and the UI is flushed afterwards.
     */
    fun inSession(project: Project, @Suppress("SameParameterValue") name: String, edit: () -> Unit) {
        val sessions = SessionManager.getInstance()
        // When a session is already open, edit joins it and no flush happens here; the flush is
        // left to whoever owns that session.
        if (sessions.isSessionCreated(project)) {
            edit()
        } else {
            sessions.executeInsideSession(project, name) { edit() }
            flushUi()
        }
    }

    /**
     * Drain the event queue twice so pending UI updates are processed.
     */
    fun flushUi() {
        // Two passes let events that were posted while the first batch ran be processed too.
        repeat(2) {
            if (SwingUtilities.isEventDispatchThread()) {
                // On the EDT, pump events through a secondary loop until this pushed runnable exits it.
                val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
                SwingUtilities.invokeLater { loop.exit() }
                // enter blocks but keeps dispatching events until the queued exit runs, so the EDT
                // drains what was queued ahead of it without waiting on itself.
                loop.enter()
            } else {
                // Off the EDT, waiting on an empty runnable returns once every event queued ahead
                // of it has run.
                SwingUtilities.invokeAndWait { }
            }
        }
    }
}
