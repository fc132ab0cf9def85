/*
 * Plain stand-in of the host tool's plug-in base class: the host creates the class named in the
 * plug-in's descriptor, gives it the descriptor, calls init() at start and close() at exit.
 */
package com.nomagic.magicdraw.plugins

/** A plug-in of the host; see the file comment. */
abstract class Plugin {
    /** The descriptor read from plugin.xml (until then, one named after the class). */
    var descriptor: PluginDescriptor = PluginDescriptor(javaClass.name, javaClass.simpleName, "")

    /** Called once when the host starts the plug-in. */
    abstract fun init()

    /** Called when the host exits; false would ask the host not to exit. */
    open fun close(): Boolean = true

    /** Whether the plug-in can run in this host; unsupported plug-ins are not started. */
    open fun isSupported(): Boolean = true
}
