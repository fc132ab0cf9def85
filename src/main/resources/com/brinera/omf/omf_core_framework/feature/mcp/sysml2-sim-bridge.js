/*
 * OMF bridge for the SysML v2 simulation window. Sysml2Simulation evaluates this file in the
 * window's engine sandbox (window.sandbox.eval) once getExecution() gives an execution with a
 * rootComponent. It installs window.__omf, whose functions read and drive that execution and
 * answer plain JSON values: status, step, inject, states, since (the journal from a cursor)
 * and parts. Part paths are the component names from the root, joined with '.'; a path given
 * to inject is taken below the root ('' is the root itself).
 */
(function () {
    function current() {
        return typeof getExecution === 'function' ? getExecution() : null;
    }

    // The live execution, or an error the plug-in reports as the call's message.
    function execution() {
        var e = current();
        if (!e || !e.rootComponent) throw new Error('SysML v2 simulation is not initialized yet');
        if (e.terminated) throw new Error('the simulation has been terminated');
        return e;
    }

    function walk(component, visit) {
        visit(component);
        (component.parts || []).forEach(function (p) { walk(p, visit); });
    }

    // The component at path below root; '.', '::' and '/' all separate names, and a leading
    // root name is allowed.
    function findPart(root, path) {
        var names = String(path == null ? '' : path).split(/\.|::|\//)
            .map(function (s) { return s.trim(); })
            .filter(function (s) { return s.length > 0; });
        if (names.length > 0 && names[0] === root.name &&
            !(root.parts || []).some(function (p) { return p.name === names[0]; })) {
            names.shift();
        }
        var component = root;
        names.forEach(function (name) {
            var next = (component.parts || []).filter(function (p) { return p.name === name; })[0];
            if (!next) throw new Error("no part '" + path + "' in " + root.name);
            component = next;
        });
        return component;
    }

    function status() {
        var e = current();
        var initialised = !!(e && e.rootComponent);
        return {
            ready: initialised && !e.terminated,
            busy: !!(e && e.busy),
            logSize: e && e.journal ? e.journal.length : 0,
            time: e ? e.time : 0,
            terminated: !!(e && e.terminated),
            root: initialised ? e.rootComponent.name : null
        };
    }

    window.__omf = {
        status: status,

        // Runs n steps (1..10000) and answers the status with how many signals were accepted.
        step: function (n) {
            var e = execution();
            var count = Math.max(1, Math.min(10000, Math.floor(Number(n)) || 1));
            var accepted = 0;
            for (var i = 0; i < count; i++) accepted += Number(e.step()) || 0;
            var s = status();
            s.steps = count;
            s.accepted = accepted;
            return s;
        },

        // Sends signal to the part at path part (port may be null); it is accepted at the next step.
        inject: function (signal, part, port) {
            var e = execution();
            var component = findPart(e.rootComponent, part);
            e.send(component, signal, port == null ? null : port);
            return {signal: String(signal), part: component.path, port: port == null ? null : String(port)};
        },

        // The current state of each part.
        states: function () {
            var out = [];
            walk(execution().rootComponent, function (c) { out.push({part: c.path, state: c.state}); });
            return out;
        },

        // The journal's events from index cursor on.
        since: function (cursor) {
            var journal = execution().journal || [];
            var from = Math.max(0, Math.floor(Number(cursor)) || 0);
            return journal.slice(from);
        },

        // Every part: path, name, element id, type, state, signals waiting, and its own parts.
        parts: function () {
            var out = [];
            walk(execution().rootComponent, function (c) {
                out.push({
                    part: c.path,
                    name: c.name,
                    id: c.id,
                    type: c.type,
                    state: c.state,
                    pending: (c.inbox || []).length,
                    parts: (c.parts || []).map(function (p) { return p.name; })
                });
            });
            return out;
        }
    };
    return true;
})();
