/*
 * Plain stand-in of the host tool's API (not the host itself): the open projects, the active
 * one, and creating, loading, saving and closing projects (files in the stand-in's own text
 * format, see ProjectFile).
 */
package com.nomagic.magicdraw.core.project

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.core.options.GeneralOptionsGroup
import java.io.File

/** Manages the open projects. */
class ProjectsManager internal constructor() {
    private val open = ArrayList<Project>()
    private var active: Project? = null
    private var untitled = 0

    /** The open projects, in opening order. */
    val projects: List<Project>
        get() = synchronized(open) { open.toList() }

    /** The project the user works on, or null; setting it activates an open project. */
    var activeProject: Project?
        get() = active
        set(value) {
            require(value == null || value in projects) { "Project is not open" }
            active = value
        }

    /** Creates a new empty project (with a primary model named "Model"), opens it and makes it active. */
    fun createProject(): Project {
        val project = synchronized(open) { Project("Untitled${++untitled}", null) }
        val model = project.register(com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdmodels.Model(), null)
        model.name = "Model"
        project.setPrimaryModel(model)
        project.markSaved()
        opened(project)
        return project
    }

    /**
     * Loads the project stored at [descriptor]'s file and makes it active; when that file is
     * already open, its project is only made active. Throws when the file cannot be read.
     */
    fun loadProject(descriptor: ProjectDescriptor, silent: Boolean) {
        val file = descriptor.file.absoluteFile
        projects.firstOrNull { it.file?.absoluteFile == file }?.let {
            active = it
            return
        }
        val project = ProjectFile.read(file)
        opened(project)
        Application.getInstance().recentFilesManager.addRecentFileForced(file.absolutePath)
    }

    /**
     * Saves the descriptor's project (for a descriptor made from a URI: the open project of that
     * file, else the active project) to the descriptor's file. Returns true when saved.
     */
    fun saveProject(descriptor: ProjectDescriptor, silent: Boolean): Boolean {
        val file = descriptor.file.absoluteFile
        val project = descriptor.project
            ?: projects.firstOrNull { it.file?.absoluteFile == file }
            ?: active
            ?: return false
        ProjectFile.write(project, file)
        project.fileName = file.absolutePath
        project.name = file.nameWithoutExtension
        project.markSaved()
        val app = Application.getInstance()
        app.recentFilesManager.addRecentFileForced(file.absolutePath)
        (app.environmentOptions.getGroup(GeneralOptionsGroup.ID) as? GeneralOptionsGroup)?.recentDirectory =
            file.parentFile?.absolutePath
        return true
    }

    /** Closes [project] without saving; another open project (the last opened) becomes active. */
    fun closeProjectNoSave(project: Project) {
        synchronized(open) { open.remove(project) }
        project.dropViews()
        if (active === project) active = projects.lastOrNull()
    }

    /** The open project whose file is [fileName] (path or URI), or null. */
    fun getProjectByFileName(fileName: String): Project? {
        val wanted = runCatching {
            if (fileName.startsWith("file:")) File(java.net.URI(fileName)) else File(fileName)
        }.getOrNull()?.absoluteFile ?: return null
        return projects.firstOrNull { it.file?.absoluteFile == wanted }
    }

    /** The open project named [name], or null. */
    fun getProjectByName(name: String): Project? = projects.firstOrNull { it.name == name }

    /** The open project with id [id], or null. */
    fun getProject(id: String): Project? = projects.firstOrNull { it.id == id }

    private fun opened(project: Project) {
        synchronized(open) { open.add(project) }
        active = project
    }
}
