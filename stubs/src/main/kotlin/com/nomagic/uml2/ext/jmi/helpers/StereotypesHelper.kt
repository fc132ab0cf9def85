/*
 * Plain stand-in of the host tool's API (not the host itself): profiles, stereotypes, their
 * application to elements and their tag values.
 */
package com.nomagic.uml2.ext.jmi.helpers

import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype

/** Static helpers for stereotypes. */
object StereotypesHelper {
    /** Every profile of [project] (nested ones included), in model order. */
    @JvmStatic
    fun getAllProfiles(project: Project): List<Profile> =
        project.allElements().filterIsInstance<Profile>()

    /** The first stereotype named [name] in any profile of [project], or null. */
    @JvmStatic
    fun getStereotype(project: Project, name: String): Stereotype? =
        getAllProfiles(project).asSequence().flatMap { stereotypesOf(it) }.firstOrNull { it.name == name }

    /** The stereotype named [name] in [profile] (nested packages included), or null. */
    @JvmStatic
    fun getStereotype(project: Project, name: String, profile: Profile): Stereotype? =
        stereotypesOf(profile).firstOrNull { it.name == name }

    private fun stereotypesOf(pkg: Package): Sequence<Stereotype> =
        pkg.ownedStereotype.asSequence() + pkg.nestedPackage.asSequence().flatMap { stereotypesOf(it) }

    /** Creates a stereotype named [name] in [profile] extending the given metaclasses. */
    @JvmStatic
    fun createStereotype(profile: Package, name: String, metaclasses: List<java.lang.Class<*>>): Stereotype {
        val project = Project.getProject(profile) ?: error("Profile is not in a project")
        val stereotype = project.elementsFactory.createStereotypeInstance()
        stereotype.name = name
        metaclasses.forEach { stereotype.baseClasses.add(it) }
        stereotype.owner = profile
        return stereotype
    }

    /** Applies [stereotype] to [element] (no effect when already applied). */
    @JvmStatic
    fun addStereotype(element: Element, stereotype: Stereotype) {
        element.applyStereotype(stereotype)
    }

    /** True when [stereotype] or a stereotype specialising it is applied to [element]. */
    @JvmStatic
    fun hasStereotypeOrDerived(element: Element?, stereotype: Stereotype?): Boolean =
        element != null && stereotype != null && element.appliedStereotype.any { isDerived(it, stereotype) }

    /** True when [candidate] is [stereotype] or specialises it. */
    internal fun isDerived(candidate: Classifier, stereotype: Stereotype): Boolean {
        val seen = HashSet<Classifier>()
        fun visit(c: Classifier): Boolean = c == stereotype || (seen.add(c) && c.general.any(::visit))
        return visit(candidate)
    }

    /** The values of tag [tagName] of [stereotype] on [element] (empty when not set). */
    @JvmStatic
    fun getStereotypePropertyValue(element: Element, stereotype: Stereotype, tagName: String): List<Any?> =
        element.tagValue(stereotype, tagName)

    /**
     * Sets tag [tagName] of [stereotype] on [element] to [value] (a collection gives several
     * values, null none); applies the stereotype first when it is not applied.
     */
    @JvmStatic
    fun setStereotypePropertyValue(element: Element, stereotype: Stereotype, tagName: String, value: Any?) {
        element.applyStereotype(stereotype)
        val values = when (value) {
            null -> emptyList()
            is Collection<*> -> value.toList()
            is Array<*> -> value.toList()
            else -> listOf(value)
        }
        element.setTagValue(stereotype, tagName, values)
    }

    /** The metaclasses [stereotype] extends, as the stand-in's element classes. */
    @JvmStatic
    fun getBaseClassesAsClasses(stereotype: Stereotype): Collection<java.lang.Class<*>> =
        stereotype.baseClasses.toList()
}
