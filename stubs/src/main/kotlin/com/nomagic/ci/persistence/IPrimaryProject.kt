/*
 * Plain stand-in of the host tool's API (not the host itself): the primary (storage-level)
 * project behind a Project.
 */
package com.nomagic.ci.persistence

import com.nomagic.magicdraw.core.Project

/** The primary project of a [Project]. */
interface IPrimaryProject {
    /** The project this primary project belongs to. */
    fun getProject(): Project
}
