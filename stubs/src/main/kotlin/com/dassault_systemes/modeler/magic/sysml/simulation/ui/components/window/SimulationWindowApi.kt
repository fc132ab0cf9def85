/*
 * Plain stand-in of the host's SysML v2 simulation: the API of a project's simulation window.
 */
package com.dassault_systemes.modeler.magic.sysml.simulation.ui.components.window

import com.nomagic.magicdraw.core.Project
import com.teamdev.jxbrowser.frame.Frame

/** The simulation window of [project]. */
class SimulationWindowApi(private val project: Project) {

    /** The browser frame of the project's simulation window, or null when none is open. */
    fun getSimulationWindowBrowserFrame(): Frame? = SimulationWindow.of(project)?.frame
}
