/*
 * Plain stand-in of the host tool's plug-in registry: the plug-ins the host has loaded.
 */
package com.nomagic.magicdraw.plugins

import java.util.concurrent.CopyOnWriteArrayList

/** The loaded plug-ins. */
object PluginUtils {
    private val plugins = CopyOnWriteArrayList<Plugin>()

    /** The loaded plug-ins, in load order. */
    @JvmStatic
    fun getPlugins(): List<Plugin> = ArrayList(plugins)

    /** Adds [plugin] to the loaded plug-ins (the launcher calls it; once per plug-in object). */
    @JvmStatic
    fun register(plugin: Plugin) {
        plugins.addIfAbsent(plugin)
    }

    /** Removes [plugin] from the loaded plug-ins (the launcher's stop calls it). */
    @JvmStatic
    fun unregister(plugin: Plugin) {
        plugins.remove(plugin)
    }
}
