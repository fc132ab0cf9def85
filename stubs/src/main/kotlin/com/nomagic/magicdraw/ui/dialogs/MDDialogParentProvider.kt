/*
 * Plain stand-in of the host tool's dialog parent provider: gives the window dialogs should be
 * owned by, the stand-in's main window while it is shown.
 */
package com.nomagic.magicdraw.ui.dialogs

import java.awt.Window

/** Gives the owner window for dialogs. */
class MDDialogParentProvider private constructor() {
    /** The main window while it is shown (set by the stand-in launcher). */
    @Volatile
    internal var mainWindow: Window? = null

    /** The owner for new dialogs: the main window, or null when there is none (headless). */
    fun getDialogOwner(): Window? = mainWindow

    /** Property form of [getDialogOwner]. */
    val dialogOwner: Window?
        @JvmName("dialogOwnerProperty") get() = mainWindow

    companion object {
        private val PROVIDER = MDDialogParentProvider()

        /** The provider. */
        @JvmStatic
        fun getProvider(): MDDialogParentProvider = PROVIDER
    }
}
