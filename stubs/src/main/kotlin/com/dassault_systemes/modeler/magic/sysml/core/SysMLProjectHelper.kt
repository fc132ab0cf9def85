/*
 * Plain stand-in of the host's SysML v2 plug-in: creating and loading SysML v2 ("UPS")
 * projects. A project is created and opened through the host's projects manager and gets a
 * SysML v2 model with one empty root namespace; loading reads the project's store back.
 */
package com.dassault_systemes.modeler.magic.sysml.core

import com.dassault_systemes.modeler.magic.sysml.textual.SysMLTextualNotationService
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project

/** Creates and loads SysML v2 projects by name. */
object SysMLProjectHelper {

    /** Creates, opens and returns an empty SysML v2 project named [name]. */
    @JvmStatic
    fun createUPSProject(name: String): Project = createUPSProject(name, null)

    /**
     * Creates, opens and returns an empty SysML v2 project named [name]. The host's [category]
     * picks a project template; the stand-in has the one template, so it is not used. Throws
     * [IllegalArgumentException] "... already exists" when a SysML v2 project of that name is
     * open or stored.
     */
    @JvmStatic
    fun createUPSProject(name: String, category: String?): Project {
        if (SysMLProjects.openProject(name) != null || SysMLProjects.directory(name).exists()) {
            throw IllegalArgumentException("SysML v2 project '$name' already exists")
        }
        val project = newHostProject(name)
        val model = SysMLProjects.attach(project, name)
        model.batch { model.newRoot() }
        return project
    }

    /**
     * Opens the SysML v2 project named [name] and makes it the active project: the open one,
     * or else a new host project filled from the store. Throws [IllegalArgumentException] when
     * there is no project of that name.
     */
    @JvmStatic
    fun loadUPSProject(name: String): Project {
        val manager = Application.getInstance().projectsManager
        SysMLProjects.openProject(name)?.let {
            manager.activeProject = it
            return it
        }
        val directory = SysMLProjects.directory(name)
        if (!directory.isDirectory) throw IllegalArgumentException("SysML v2 project '$name' does not exist")
        val project = newHostProject(name)
        val model = SysMLProjects.attach(project, name)
        model.batch {
            for (text in model.storedTexts()) {
                SysMLTextualNotationService.importInto(model.roots, text) { model.newRoot() }
            }
            if (model.roots.isEmpty()) model.newRoot()
        }
        return project
    }

    /** A new open host project titled [name]; creating it makes it the active one. */
    private fun newHostProject(name: String): Project =
        Application.getInstance().projectsManager.createProject().also { it.title = name }
}
