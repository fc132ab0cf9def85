/*
 * Plain stand-in of the browser component the host's SysML v2 simulation shows its window in:
 * the frame type whose scripts the plug-in runs.
 */
package com.teamdev.jxbrowser.frame

/** A browser frame. */
interface Frame {

    /** Runs [javaScript] in the frame and returns its value (a String for a JS string, null for undefined). */
    fun executeJavaScript(javaScript: String): Any?
}
