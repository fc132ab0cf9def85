/*
 * Creates a new SysML project for the MCP "project/createSysML" operation: a new project in the
 * host with the SysML profile applied, meant to be stored as {name}.mdzip in a folder. The caller
 * titles it, publishes it to MCP clients and then saves it to that file itself, so the project is
 * handed back unsaved.
 */
package com.brinera.omf.omf_core_framework.feature.mcp

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.sysml.util.SysMLProfile
import java.io.File

/**
 * Creation of new SysML projects.
 */
object SysMLProjectBootstrap {

    /**
     * Creates and activates a new project with SysML applied, to be saved as `[name].mdzip` in
     * [directory]; makes the directory when it is missing and throws IllegalStateException when
     * it cannot be made. [name] must not be blank.
     */
    fun create(directory: String, name: String): Project {
        require(name.isNotBlank()) { "A SysML project needs a name" }
        val folder = File(directory)
        if (!folder.isDirectory && !folder.mkdirs()) {
            throw IllegalStateException("Cannot create the project folder $directory")
        }
        val project = Application.getInstance().projectsManager.createProject()
        SysMLProfile.applyTo(project)
        return project
    }
}
