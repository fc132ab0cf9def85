/*
 * Plain stand-in of the host's SysML v2 plug-in: the plug-in object the host lists under the
 * SysML v2 plug-in's id. Its services (SysMLProjectHelper, RootNamespaces,
 * SysMLTextualNotationService) are static and are reached through this plug-in's class loader.
 */
package com.dassault_systemes.modeler.magic.sysml

import com.nomagic.magicdraw.plugins.Plugin
import com.nomagic.magicdraw.plugins.PluginDescriptor

/** The SysML v2 plug-in. */
class StandInSysmlPlugin : Plugin() {

    init {
        descriptor = PluginDescriptor(ID, "SysML v2", "1.0", javaClass.name)
    }

    /** Nothing to start: the plug-in's services are static. */
    override fun init() {}

    companion object {
        /** The plug-in's id. */
        const val ID = "com.dassault_systemes.modeler.magic.sysml"
    }
}
