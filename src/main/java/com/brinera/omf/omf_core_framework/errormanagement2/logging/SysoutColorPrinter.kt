/*
 * Prints plug-in messages to the system console (standard output and standard error), coloured
 * with ANSI escapes when the JVM runs on a terminal and plain otherwise, so log files stay readable.
 */
package com.brinera.omf.omf_core_framework.errormanagement2.logging

/**
 * Console printer for the plug-in's status and warning lines.
 */
object SysoutColorPrinter {

    private const val GREEN = "\u001B[32m"
    private const val YELLOW = "\u001B[33m"
    private const val RESET = "\u001B[0m"

    /** True when the JVM has a terminal, the only place where the ANSI colours show as colours. */
    private val colored: Boolean = System.console() != null

    /** Prints a status line (green on a terminal) to standard output. */
    @JvmStatic
    fun status(message: String) {
        println(paint(GREEN, message))
    }

    /** Prints a warning line (yellow on a terminal) to standard error. */
    @JvmStatic
    fun warn(message: String) {
        System.err.println(paint(YELLOW, message))
    }

    private fun paint(color: String, message: String): String =
        if (colored) "$color$message$RESET" else message
}
