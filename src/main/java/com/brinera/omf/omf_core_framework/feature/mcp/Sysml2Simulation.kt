/*
 * Controls a SysML v2 simulation plugin that lives in its own classloader, using reflection and
 * JavaScript run in the simulation window. run starts a simulation through a static plugin entry.
 * The other calls go requireBridge → status → eval → mainFrame: they find the browser frame, run a
 * wrapped script in the window's sandbox, and parse the JSON text it returns into maps and lists.
 * status also installs the bridge script the first time an execution exists, so queries only work
 * after a run has loaded the window. stateNameCache is shared by activeStates and journal and is
 * emptied by run. To read new events, take cursor before stepping and pass it to journal
 * afterwards.
 */
package com.brinera.omf.omf_core_framework.feature.mcp

import com.dassault_systemes.modeler.foundation.model.ModelElement
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.plugins.Plugin
import com.nomagic.magicdraw.plugins.PluginUtils
import com.brinera.omf.omf_core_framework.feature.bridge.JsonText
import java.lang.reflect.Modifier

/**
 * Harness for the SysML v2 Simulation plugin
 * (com.dassault_systemes.modeler.magic.sysml.simulation), reached by reflection through the
 * plugin's classloader.
 *
 * [run] invokes the plugin's static run(Element) entry on a KerML element. Everything else
 * evaluates JS in the simulation window's `sandbox`, where a bridge (`window.__omf`, loaded
 * from `sysml2-sim-bridge.js`) exposes status, stepping, signal injection, states, parts and
 * the event log. The bridge functions return JSON strings that are parsed back here.
 */
object Sysml2Simulation {

    /**
     * plugin() finds the plugin by comparing this value with each plugin descriptor's id.
     */
    const val PLUGIN_ID = "com.dassault_systemes.modeler.magic.sysml.simulation"
    /**
     * The method in this class is picked by its signature, not by its name.
     */
    private const val RUN_ENTRY = "com.dassault_systemes.modeler.magic.sysml.simulation.ui.s2evala.s2evalf"
    private const val WINDOW_API = "com.dassault_systemes.modeler.magic.sysml.simulation.ui.components.window.SimulationWindowApi"
    private const val KERML_ELEMENT = "com.dassault_systemes.modeler.kerml.model.kerml.Element"
    /**
     * This type is resolved through the frame object's own classloader, not the plugin loader, so
     * the reflected method matches the frame's class.
     */
    private const val FRAME = "com.teamdev.jxbrowser.frame.Frame"

    // JS bridge source installed into the simulation window as `window.__omf`.
    private val bridge: String by lazy {
        // The resource is read once, on first use, so a missing file only fails when status first
        // finds the phase 'initialized'.
        Sysml2Simulation::class.java.getResourceAsStream("sysml2-sim-bridge.js")
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: error("sysml2-sim-bridge.js missing from the OMF core jar")
    }

    /** id → declared state names; cleared on each [run]. */
    private val stateNameCache = HashMap<String, List<String>>()

    /**
     * If listing the plugins throws, the result is null, so isAvailable returns false instead of
     * throwing.
     */
    fun plugin(): Plugin? =
        runCatching { PluginUtils.getPlugins() }.getOrNull()
            ?.firstOrNull { it.descriptor?.id == PLUGIN_ID }

    fun isAvailable(): Boolean = plugin() != null

    /**
     * Every reflective lookup starts here, so each call throws IllegalStateException when the
     * plugin is not loaded.
     */
    private fun loader(): ClassLoader = plugin()?.javaClass?.classLoader
        ?: error("SysML v2 Simulation plugin ($PLUGIN_ID) is not loaded: install 'SysML v2 Simulation' from core.rdzip")

    /**
     * Invokes the plugin's static run(Element) entry on [element], rethrowing the entry's own
     * exception if it fails.
     */
    fun run(element: ModelElement) {
        val entry = Class.forName(RUN_ENTRY, true, loader())
        // entry.methods lists public methods, inherited ones included, and the first static void
        // method taking one KerML Element is taken.
        val m = entry.methods.firstOrNull {
            Modifier.isStatic(it.modifiers) && it.parameterCount == 1 &&
                it.parameterTypes[0].name == KERML_ELEMENT && it.returnType == Void.TYPE
        } ?: error("SysML v2 Simulation API changed: no static run(Element) on $RUN_ENTRY")
        // The cache is keyed by element id only, so clearing it makes each new run resolve its
        // state names again.
        stateNameCache.clear()
        try {
            m.invoke(null, element)
        } catch (e: java.lang.reflect.InvocationTargetException) {
            // Unwrapping means callers see the plugin's own exception, not the reflection wrapper.
            throw e.targetException
        }
    }

    /** Stops the simulation through the sandbox's `terminate()`. */
    fun terminate(project: Project) {
        // Deferred with setTimeout so the script returns before terminate() runs.
        mainFrame(project, "setTimeout(() => window.sandbox && window.sandbox.terminate && window.sandbox.terminate(), 0); 'ok'")
    }

    /** Simulation status from the bridge; installs the bridge once the execution exists. */
    fun status(project: Project): Map<String, Any?> {
        // The phase is 'loading' when there is no execution or root component yet, 'initialized'
        // when there is one but no __omf, and 'bridge' once __omf exists.
        val phase = eval(project,
            "typeof getExecution === 'function' && getExecution() && getExecution().rootComponent " +
                "? (window.__omf ? 'bridge' : 'initialized') : 'loading'")
        // Installing the bridge here means the first status call after the execution appears also
        // sets up every later bridge call.
        if (phase == "initialized") eval(project, bridge)
        // The returned map has no bridge fields, and ready is false, so requireBridge rejects
        // every query while loading.
        if (phase == "loading") return linkedMapOf("ready" to false, "busy" to false, "phase" to phase)
        @Suppress("UNCHECKED_CAST")
        return (eval(project, "window.__omf.status()") as? Map<String, Any?> ?: emptyMap()) + ("phase" to "initialized")
    }

    /** Advances [count] steps (clamped to 1..10000). */
    fun step(project: Project, count: Int = 1) {
        requireBridge(project)
        // For example, a count of 0 is sent as 1 and 50000 is sent as 10000.
        eval(project, "window.__omf.step(${count.coerceIn(1, 10000)})")
    }

    /** Pushes an external signal through the bridge. */
    fun inject(project: Project, signal: String, partPath: String?, port: String? = null) {
        requireBridge(project)
        val sig = JsonText.quote(signal)
        // A null partPath becomes the JS empty string '' and a null port becomes JS null, so the
        // bridge can tell a missing port from a missing part.
        val part = partPath?.let { JsonText.quote(it) } ?: "''"
        val portArg = port?.let { JsonText.quote(it) } ?: "null"
        eval(project, "window.__omf.inject($sig, $part, $portArg)")
    }

    /** State-machine records of the live simulation, as reported by the bridge. */
    @Suppress("UNCHECKED_CAST")
    fun states(project: Project): List<Map<String, Any?>> {
        requireBridge(project)
        return (eval(project, "window.__omf.states()") as? List<Map<String, Any?>>).orEmpty()
    }

    /**
     * The names of the active states, grouped by part; each state id is resolved to its
     * declared names and duplicates are removed.
     */
    fun activeStates(project: Project): Map<String, List<String>> {
        // A LinkedHashMap keeps parts in the order their first record arrives. A record without
        // "part" is grouped under the empty-string key.
        val byPart = LinkedHashMap<String, MutableList<String>>()
        for (record in states(project)) {
            val names = stateNames(project, record)
            byPart.getOrPut(record["part"]?.toString().orEmpty()) { mutableListOf() }.addAll(names)
        }
        // distinct keeps the first occurrence of each name, so order inside a part follows the
        // records.
        return byPart.mapValues { it.value.distinct() }
    }

    /** A cursor for [journal]: the bridge's current log size. */
    fun cursor(project: Project): Int =
        (status(project)["logSize"] as? Number)?.toInt() ?: 0

    /**
     * The events since [cursor]. Enter/exit events get their state names added and are dropped
     * when no name remains; send/inject events whose signal starts with `~` are dropped.
     */
    fun journal(project: Project, cursor: Int): List<Map<String, Any?>> {
        // mapNotNull drops every event that the branches below map to null.
        return since(project, cursor).mapNotNull { raw ->
            when (raw["kind"]) {
                "enter", "exit" -> {
                    val names = stateNames(project, raw)
                    if (names.isEmpty()) null else raw + ("states" to names)
                }
                "send", "inject" -> {
                    val signal = raw["signal"]?.toString()
                    // An event with no signal has a null signal, which fails the check, so the
                    // event is kept.
                    if (signal?.startsWith("~") == true) null else raw
                }
                else -> raw
            }
        }
    }

    private fun stateNames(project: Project, raw: Map<String, Any?>): List<String> {
        // Records without an id are never cached and give just the raw "state" text, or an empty
        // list if that is absent too.
        val id = raw["id"]?.toString() ?: return listOfNotNull(raw["state"]?.toString())
        // The fallback "state" text of the first record seen for an id is cached and reused for
        // later records with that id.
        return stateNameCache.getOrPut(id) {
            val resolved = (project.getElementByID(id) as? ModelElement)
                ?.let(Sysml2Runtime::name)
                ?: raw["state"]?.toString().orEmpty()
            // For example, "Idle / ~tmp / Running " gives ["Idle", "Running"].
            resolved.split(" / ").map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("~") }
        }
    }

    /** The events recorded since [cursor] (a count of events already seen). */
    @Suppress("UNCHECKED_CAST")
    fun since(project: Project, cursor: Int): List<Map<String, Any?>> {
        requireBridge(project)
        return (eval(project, "window.__omf.since($cursor)") as? List<Map<String, Any?>>).orEmpty()
    }

    /** The simulated parts reported by the bridge. */
    @Suppress("UNCHECKED_CAST")
    fun parts(project: Project): List<Map<String, Any?>> {
        requireBridge(project)
        return (eval(project, "window.__omf.parts()") as? List<Map<String, Any?>>).orEmpty()
    }

    /**
     * Evaluates [code] as JS inside the simulation window via `sandbox.eval(...)`, returning the
     * JSON-serialized result parsed back into Kotlin values. A thrown JS exception comes back as
     * `{__error}` and is rethrown here as an [IllegalStateException].
     */
    fun eval(project: Project, code: String): Any? {
        // sandbox.eval receives the code as a quoted string. An undefined result becomes null so
        // JSON.stringify still returns text, and a missing sandbox or a JS throw both return an
        // __error object.
        val wrapped = "(() => { const s = window.sandbox; " +
            "if (!s || typeof s.eval !== 'function') return JSON.stringify({__error: 'simulation window not loaded (sysml2/simRun first)'}); " +
            "try { const v = s.eval(${JsonText.quote(code)}); return JSON.stringify(v === undefined ? null : v); } " +
            "catch (e) { return JSON.stringify({__error: String((e && e.message) || e)}); } })()"
        // A frame result that is not a string makes eval return null without parsing.
        val text = mainFrame(project, wrapped) as? String ?: return null
        val parsed = MCPHttpServer.parseJson(text)
        if (parsed is Map<*, *>) {
            val err = parsed["__error"]
            // Any result map with a non-null __error key is treated as a failure, whether the
            // wrapper built it or the evaluated code did.
            if (err != null) throw IllegalStateException(err.toString())
        }
        return parsed
    }

    private fun requireBridge(project: Project) {
        // Every bridge query first runs status, which is one or two extra script calls, and may
        // install the bridge as a side effect.
        if (status(project)["ready"] != true)
            throw IllegalStateException("SysML v2 simulation is not initialized yet (sysml2/simStatus)")
    }

    /**
     * Evaluates [script] in the simulation window's browser frame and returns its value. The frame
     * comes from SimulationWindowApi.getSimulationWindowBrowserFrame(); executeJavaScript is looked
     * up on the JXBrowser Frame class loaded through the frame's own classloader.
     */
    private fun mainFrame(project: Project, script: String): Any? {
        val cl = loader()
        // A new window API object is built for the project on each call, so nothing about the
        // window is cached.
        val api = Class.forName(WINDOW_API, true, cl)
            .getConstructor(Project::class.java)
            .newInstance(project)
        val getter = api.javaClass.getDeclaredMethod("getSimulationWindowBrowserFrame")
        // getDeclaredMethod can return a non-public method, so it is made accessible before it is
        // invoked.
        getter.isAccessible = true
        val frame = try {
            getter.invoke(api)
        } catch (e: java.lang.reflect.InvocationTargetException) {
            throw IllegalStateException(
                "SysML v2 simulation window is not open (sysml2/simRun first)", e.targetException)
        } ?: throw IllegalStateException("SysML v2 simulation window is not open (sysml2/simRun first)")
        // initialize=false only looks the class up without running its static initializers.
        val frameCls = Class.forName(FRAME, false, frame.javaClass.classLoader)
        val execute = frameCls.getMethod("executeJavaScript", String::class.java)
        try {
            // The script runs in the frame's global scope, so, unlike eval, nothing checks for the
            // sandbox or wraps JS errors.
            return execute.invoke(frame, script)
        } catch (e: java.lang.reflect.InvocationTargetException) {
            throw e.targetException
        }
    }

}
