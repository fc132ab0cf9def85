/*
 * Plain stand-in of the host's SysML v2 simulation plug-in: the plug-in object the host lists
 * under the simulation plug-in's id. Its run entry (s2evalf) and window API
 * (SimulationWindowApi) are reached through this plug-in's class loader.
 */
package com.dassault_systemes.modeler.magic.sysml.simulation

import com.nomagic.magicdraw.plugins.Plugin
import com.nomagic.magicdraw.plugins.PluginDescriptor

/** The SysML v2 simulation plug-in. */
class StandInSimulationPlugin : Plugin() {

    init {
        descriptor = PluginDescriptor(ID, "SysML v2 Simulation", "1.0", javaClass.name)
    }

    /** Nothing to start: a simulation starts with its run entry. */
    override fun init() {}

    companion object {
        /** The plug-in's id. */
        const val ID = "com.dassault_systemes.modeler.magic.sysml.simulation"
    }
}
