/*
 * Plain stand-in of the host's SysML v2 simulation: its engine. A run compiles the target part
 * usage into a tree of components (the part, its own parts and the parts of its definition,
 * nested), and the engine script, evaluated in the simulation window's sandbox, executes it
 * step by step without state machines: each component has a current state, starting at
 * "idle"; a signal sent to a component waits in its inbox; at each step every component with a
 * waiting signal accepts the first one, leaves its state and enters the state named after the
 * signal, and passes the signal on to each of its parts, which accept it at the next step.
 * Every entry, exit, injection, acceptance and sending goes into the execution's journal.
 */
package com.dassault_systemes.modeler.magic.sysml.simulation

import com.dassault_systemes.modeler.kerml.model.impl.NamespaceImpl
import com.dassault_systemes.modeler.kerml.model.impl.SysmlMetamodel

/** Compiles a part usage for the engine, and holds the engine script. */
internal object SimulationEngine {

    /**
     * The component tree of [usage] as JSON: `{name, id, type, parts: [...]}`. A part whose
     * definition holds itself again (a part that contains itself) throws [IllegalArgumentException].
     */
    fun compile(usage: NamespaceImpl, seen: List<NamespaceImpl> = emptyList()): String {
        val definition = usage.eGet(SysmlMetamodel.definition) as NamespaceImpl?
        if (definition != null && definition in seen) {
            throw IllegalArgumentException("part '${usage.qualifiedName()}' contains itself through '${definition.qualifiedName()}'")
        }
        val parts = (usage.members + definition?.members.orEmpty()).filter { it.eClass() == SysmlMetamodel.partUsage }
        val inner = seen + listOfNotNull(definition)
        return "{\"name\":${quote(usage.declared.orEmpty())},\"id\":${quote(usage.getID())}," +
            "\"type\":${definition?.declared?.let(::quote) ?: "null"}," +
            "\"parts\":[${parts.joinToString(",") { compile(it, inner) }}]}"
    }

    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append(String.format("\\u%04x", c.code))
            else -> append(c)
        }
        append('"')
    }

    /**
     * The engine: `__startExecution(model)` builds the execution from a compiled tree,
     * `getExecution()` gives it (null before), `__terminateExecution()` ends it. The execution
     * has `rootComponent` (components: name, path, id, type, state, inbox, parts), `journal`,
     * `time` (steps done), `busy`, `terminated`, `send(component, signal, port)` and `step()`
     * (one step; answers how many components accepted a signal).
     */
    const val SCRIPT = """
var __execution = null;

function getExecution() { return __execution; }

function __terminateExecution() {
    if (__execution && !__execution.terminated) {
        __execution.terminated = true;
        __execution.journal.push({kind: 'terminate', time: __execution.time});
    }
}

function __startExecution(model) {
    var exec = {rootComponent: null, journal: [], time: 0, busy: false, terminated: false};
    function log(event) { event.time = exec.time; exec.journal.push(event); }
    function build(d, parent) {
        var c = {name: d.name, path: parent ? parent.path + '.' + d.name : d.name, id: d.id, type: d.type,
                 state: null, inbox: [], parts: []};
        c.parts = d.parts.map(function (p) { return build(p, c); });
        return c;
    }
    function each(c, f) { f(c); c.parts.forEach(function (p) { each(p, f); }); }
    function enter(c, state) {
        if (c.state !== null) log({kind: 'exit', part: c.path, partId: c.id, state: c.state});
        c.state = state;
        log({kind: 'enter', part: c.path, partId: c.id, state: state});
    }
    function alive() { if (exec.terminated) throw new Error('the simulation has been terminated'); }
    exec.send = function (component, signal, port) {
        alive();
        component.inbox.push({signal: String(signal), port: port == null ? null : String(port)});
        log({kind: 'inject', part: component.path, signal: String(signal), port: port == null ? null : String(port)});
    };
    exec.step = function () {
        alive();
        exec.busy = true;
        try {
            exec.time++;
            var due = [];
            each(exec.rootComponent, function (c) { if (c.inbox.length) due.push(c); });
            due.forEach(function (c) {
                var message = c.inbox.shift();
                log({kind: 'accept', part: c.path, signal: message.signal, port: message.port});
                enter(c, message.signal);
                c.parts.forEach(function (p) {
                    p.inbox.push({signal: message.signal, port: null});
                    log({kind: 'send', part: c.path, to: p.path, signal: message.signal});
                });
            });
            return due.length;
        } finally {
            exec.busy = false;
        }
    };
    exec.rootComponent = build(model, null);
    each(exec.rootComponent, function (c) { enter(c, 'idle'); });
    __execution = exec;
    return true;
}
"""
}
