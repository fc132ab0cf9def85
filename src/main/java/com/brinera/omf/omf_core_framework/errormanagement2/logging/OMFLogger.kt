/*
 * The plug-in's log front: status and warning messages go to the system console through
 * SysoutColorPrinter, each marked with the plug-in's "[OMF]" prefix.
 */
package com.brinera.omf.omf_core_framework.errormanagement2.logging

/**
 * Logs plug-in messages to the system console.
 */
object OMFLogger {

    private const val PREFIX = "[OMF] "

    /** Writes an informational [message] to the system console. */
    @JvmStatic
    fun statusToSystemConsole(message: String) {
        SysoutColorPrinter.status(PREFIX + message)
    }

    /** Writes a warning [message] to the system console. */
    @JvmStatic
    fun warnToSystemConsole(message: String) {
        SysoutColorPrinter.warn(PREFIX + message)
    }
}
