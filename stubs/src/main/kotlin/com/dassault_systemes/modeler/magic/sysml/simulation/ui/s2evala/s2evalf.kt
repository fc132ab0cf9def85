/*
 * Plain stand-in of the host's SysML v2 simulation: its run entry. Running a part usage opens
 * the project's simulation window (a new one), loads the engine into the window's sandbox and
 * starts an execution of the part's components (see SimulationEngine).
 */
@file:Suppress("ClassName")

package com.dassault_systemes.modeler.magic.sysml.simulation.ui.s2evala

import com.dassault_systemes.modeler.kerml.model.impl.NamespaceImpl
import com.dassault_systemes.modeler.kerml.model.impl.SysmlMetamodel
import com.dassault_systemes.modeler.kerml.model.kerml.Element
import com.dassault_systemes.modeler.magic.sysml.core.SysMLProjects
import com.dassault_systemes.modeler.magic.sysml.simulation.SimulationEngine
import com.dassault_systemes.modeler.magic.sysml.simulation.ui.components.window.SimulationWindow

/** The simulation's run entry. */
class s2evalf {
    companion object {

        /**
         * Simulates [element], a part usage of an open SysML v2 project: opens the simulation
         * window and initialises the execution. Anything else throws [IllegalArgumentException].
         */
        @JvmStatic
        fun run(element: Element) {
            val usage = element as? NamespaceImpl
            if (usage == null || usage.eClass() != SysmlMetamodel.partUsage) {
                throw IllegalArgumentException("${element.getHumanName()} is not a part usage: the simulation runs a part")
            }
            val model = SysMLProjects.ofElement(usage)
                ?: throw IllegalArgumentException("${element.getHumanName()} is not in an open SysML v2 project")
            val tree = SimulationEngine.compile(usage)
            val window = SimulationWindow.open(model.project)
            window.frame.evalInSandbox(SimulationEngine.SCRIPT)
            window.frame.evalInSandbox("__startExecution($tree)")
        }
    }
}
