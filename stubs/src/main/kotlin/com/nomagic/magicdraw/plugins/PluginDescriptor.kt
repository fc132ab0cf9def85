/*
 * Plain stand-in of the host tool's plug-in descriptor: the id, name, version and class a
 * plug-in's plugin.xml declares.
 */
package com.nomagic.magicdraw.plugins

/** What plugin.xml says about a plug-in. */
class PluginDescriptor(
    private val pluginId: String = "",
    /** The plug-in's display name. */
    val name: String = "",
    /** The plug-in's version. */
    val version: String = "",
    /** The plug-in class's name. */
    val className: String = "",
) {
    /** The plug-in's id. */
    fun getID(): String = pluginId

    /** Property form of [getID]. */
    val id: String
        get() = pluginId

    override fun toString(): String = "$pluginId $version"
}
