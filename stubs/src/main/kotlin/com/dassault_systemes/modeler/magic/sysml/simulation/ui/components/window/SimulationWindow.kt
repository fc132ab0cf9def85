/*
 * Plain stand-in of the host's SysML v2 simulation: the simulation window of a project. The
 * window has no drawing of its own here; it is its browser frame, whose scripts run in Rhino.
 * The frame's page has `window.sandbox` with `eval(code)` (runs code in the engine sandbox, a
 * scope of its own where the simulation engine lives) and `terminate()` (ends the execution and
 * closes the window), and `setTimeout`, whose callbacks run once the current script returns.
 */
package com.dassault_systemes.modeler.magic.sysml.simulation.ui.components.window

import com.teamdev.jxbrowser.frame.Frame
import com.nomagic.magicdraw.core.Project
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/** The simulation window open for [project]. */
class SimulationWindow private constructor(val project: Project) {

    /** The window's browser frame. */
    val frame = SandboxFrame()

    /** The frame of the simulation page: a Rhino global scope plus the engine sandbox scope. */
    inner class SandboxFrame : Frame {
        private lateinit var page: ScriptableObject
        private lateinit var sandbox: ScriptableObject
        private val timers = ArrayDeque<Function>()

        init {
            withContext { cx ->
                page = cx.initStandardObjects()
                sandbox = cx.initStandardObjects()
                ScriptableObject.putProperty(page, "window", page)
                ScriptableObject.putProperty(sandbox, "window", sandbox)
                val api = cx.newObject(page)
                ScriptableObject.putProperty(api, "eval", function("eval") { c, args ->
                    c.evaluateString(sandbox, Context.toString(args.getOrElse(0) { "" }), "sandbox", 1, null)
                })
                ScriptableObject.putProperty(api, "terminate", function("terminate") { _, _ -> terminate(); Undefined.instance })
                ScriptableObject.putProperty(page, "sandbox", api)
                ScriptableObject.putProperty(page, "setTimeout", function("setTimeout") { _, args ->
                    (args.getOrNull(0) as? Function)?.let { timers.addLast(it) }
                    timers.size
                })
            }
        }

        /** Runs [javaScript] in the page's global scope, then the callbacks it set with setTimeout. */
        @Synchronized
        override fun executeJavaScript(javaScript: String): Any? = withContext { cx ->
            val value = cx.evaluateString(page, javaScript, "page", 1, null)
            while (timers.isNotEmpty()) timers.removeFirst().call(cx, page, page, emptyArray())
            toJava(value)
        }

        /** Runs [code] in the engine sandbox (what `window.sandbox.eval` does), for the host's own use. */
        @Synchronized
        fun evalInSandbox(code: String): Any? = withContext { cx -> toJava(cx.evaluateString(sandbox, code, "engine", 1, null)) }

        /** Ends the sandbox's execution (its `__terminateExecution()`, when defined) and closes the window. */
        private fun terminate() {
            withContext { cx ->
                (ScriptableObject.getProperty(sandbox, "__terminateExecution") as? Function)?.call(cx, sandbox, sandbox, emptyArray())
            }
            close(project, this@SimulationWindow)
        }

        private fun function(name: String, body: (Context, Array<Any?>) -> Any?): BaseFunction = object : BaseFunction() {
            override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? = body(cx, args)
            override fun getFunctionName(): String = name
        }

        private fun toJava(value: Any?): Any? = when {
            value == null || Undefined.isUndefined(value) -> null
            value is CharSequence -> value.toString()
            else -> value
        }
    }

    companion object {
        private val windows = HashMap<Project, SimulationWindow>()

        /** The window open for [project], or null. */
        @Synchronized
        fun of(project: Project): SimulationWindow? = windows[project]

        /** Opens a new window for [project], closing the one it had. */
        @Synchronized
        fun open(project: Project): SimulationWindow = SimulationWindow(project).also { windows[project] = it }

        @Synchronized
        private fun close(project: Project, window: SimulationWindow) {
            windows.remove(project, window)
        }

        /** Runs [block] with a Rhino context entered on this thread (ES6 language level). */
        private fun <T> withContext(block: (Context) -> T): T {
            val cx = Context.enter()
            try {
                cx.languageVersion = Context.VERSION_ES6
                return block(cx)
            } finally {
                Context.exit()
            }
        }
    }
}
