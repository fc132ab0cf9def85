/*
 * Plain stand-in of the host tool's API (not the host itself): the list of recent project files,
 * kept in a file under the host's user home directory.
 */
package com.nomagic.magicdraw.core

import java.io.File

/** The recent project files, newest first. */
class RecentFilesManager internal constructor() {
    private val file: File
        get() = File(Application.environment().getUserHomeDirectory(), "recent-files.txt")

    /** The recent files, newest first. */
    private fun getRecentFiles(): List<String> =
        if (file.isFile) file.readLines().filter { it.isNotBlank() } else emptyList()

    /** Puts [path] first in the recent files (even when it is already listed) and saves the list. */
    @Synchronized
    fun addRecentFileForced(path: String) {
        val list = listOf(path) + getRecentFiles().filter { it != path }
        file.writeText(list.take(MAX).joinToString("\n", postfix = "\n"))
    }

    private companion object {
        const val MAX = 20
    }
}
