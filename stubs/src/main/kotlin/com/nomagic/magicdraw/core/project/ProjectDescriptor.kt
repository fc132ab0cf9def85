/*
 * Plain stand-in of the host tool's API (not the host itself): descriptors that name where a
 * project is stored, and the factory that makes them.
 */
package com.nomagic.magicdraw.core.project

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import java.io.File
import java.net.URI

/** Where a project is (or is to be) stored, and for local descriptors which project. */
class ProjectDescriptor internal constructor(
    /** The storage location (a file URI). */
    private val uri: URI,
    /** The project a local descriptor was made for, or null for a descriptor made from a URI. */
    internal val project: Project?,
) {
    /** The file the descriptor names. */
    val file: File
        get() = File(uri)

    /** A readable form of the location. */
    override fun toString(): String = file.absolutePath
}

/** Makes project descriptors. */
object ProjectDescriptorsFactory {
    /** A descriptor for saving [project] to [file]. */
    @JvmStatic
    fun createLocalProjectDescriptor(project: Project, file: File): ProjectDescriptor =
        ProjectDescriptor(file.absoluteFile.toURI(), project)

    /**
     * A descriptor for saving [project] to its file, or, when never saved, to
     * `<name>.mdzip` in the host's user home directory.
     */
    @JvmStatic
    fun createLocalProjectDescriptor(project: Project): ProjectDescriptor =
        createLocalProjectDescriptor(
            project,
            project.file ?: File(Application.environment().getUserHomeDirectory(), "${project.name}.mdzip"),
        )

    /** A descriptor for the project stored at [uri] (to load it). */
    @JvmStatic
    fun createProjectDescriptor(uri: URI): ProjectDescriptor = ProjectDescriptor(uri, null)

    /** The descriptor of [project]'s file, or null when the project was never saved. */
    @JvmStatic
    fun getDescriptorForProject(project: Project): ProjectDescriptor? =
        project.file?.let { createLocalProjectDescriptor(project, it) }
}
