/*
 * Plain stand-in of the host tool's profile API (not the host itself): keeps one profile wrapper
 * instance per project and wrapper class, and builds it on first request.
 */
package com.nomagic.profiles

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.uml.BaseElement
import com.nomagic.uml2.project.ElementProject
import java.util.function.Function

/** The registry of profile wrappers (one per project and class, for as long as the host runs). */
object ProfilesBridge {
    private val instances = HashMap<ElementProject, MutableMap<Class<*>, ProfileImplementation>>()

    /** The [type] wrapper of [element]'s project, or null when not built yet (or no project). */
    @JvmStatic
    fun <T : ProfileImplementation> getProfile(type: Class<T>, element: BaseElement): T? =
        Project.getProject(element)?.let { getProfile(type, it) }

    /** The [type] wrapper of [project], or null when not built yet. */
    @JvmStatic
    fun <T : ProfileImplementation> getProfile(type: Class<T>, project: ElementProject): T? =
        synchronized(instances) { instances[project]?.get(type)?.let(type::cast) }

    /**
     * The [type] wrapper of [element]'s project, built with [constructor] and a cache of the profile
     * named [name] / with URI [uri] when missing.
     */
    @JvmStatic
    fun <T : ProfileImplementation> createProfile(
        type: Class<T>, element: BaseElement, constructor: Function<ProfileCache, T>, name: String, uri: String
    ): T = createProfile(type, Project.getProject(element) ?: error("Element is not in a project"), constructor, name, uri)

    /** The [type] wrapper of [project], built as the element variant does when missing. */
    @JvmStatic
    fun <T : ProfileImplementation> createProfile(
        type: Class<T>, project: ElementProject, constructor: Function<ProfileCache, T>, name: String, uri: String
    ): T = synchronized(instances) {
        type.cast(instances.getOrPut(project) { HashMap() }.getOrPut(type) {
            constructor.apply(ProfileCache(project as Project, name, uri))
        })
    }
}
