/*
 * Plain stand-in of the host's simulation plug-in: its entry for simulating a UML state machine.
 * A run enters the machine's initial configuration: in each region, from the initial
 * pseudostate along the first outgoing transitions (through other pseudostates) to a state,
 * and into the regions of a composite state the same way; a region without an initial
 * pseudostate has no default entry and is not entered. There is no event loop and no window.
 */
package com.nomagic.magicdraw.simulation

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Pseudostate
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.PseudostateKindEnum
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex

/** Runs simulations. */
class SimulationManager private constructor() {
    companion object {

        /**
         * Simulates [element], a state machine, and answers its session once the initial states
         * are entered. [startUI] asks the host for its simulation window; the stand-in has none.
         * Anything but a state machine, or an initial pseudostate without a way to a state,
         * throws [IllegalArgumentException].
         */
        @JvmStatic
        fun execute(element: Element, startUI: Boolean): SimulationSession {
            val machine = element as? StateMachine
                ?: throw IllegalArgumentException("${element.getHumanName()} is not a state machine")
            return SimulationSession().also { session -> machine.region.forEach { session.enter(it) } }
        }
    }
}

/** A run of a state machine. */
class SimulationSession internal constructor() {
    /** Enters [region]'s initial state (none without an initial pseudostate), and the initial states of its regions when composite. */
    internal fun enter(region: Region) {
        val initial = region.subvertex.firstOrNull { it is Pseudostate && it.kind == PseudostateKindEnum.INITIAL } ?: return
        var vertex: Vertex = initial
        val passed = HashSet<Vertex>()
        while (vertex !is State) {
            if (!passed.add(vertex)) throw IllegalArgumentException("${region.getHumanName()} loops between pseudostates")
            vertex = vertex.outgoing.firstOrNull()?.target
                ?: throw IllegalArgumentException("${vertex.getHumanName()} in ${region.getHumanName()} leads to no state")
        }
        vertex.region.forEach { enter(it) }
    }
}
