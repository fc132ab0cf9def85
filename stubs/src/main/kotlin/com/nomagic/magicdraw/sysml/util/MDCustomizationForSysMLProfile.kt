/*
 * Plain stand-in of the host tool's API (not the host itself): the host's derived SysML
 * classifications, such as "part property".
 */
package com.nomagic.magicdraw.sysml.util

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.uml.BaseElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

/** Derived SysML classifications of one project. */
class MDCustomizationForSysMLProfile private constructor(private val project: Project) {
    /** A derived classification. */
    fun interface Classification {
        /** True when [element] falls in this classification. */
        fun `is`(element: Element?): Boolean
    }

    /** Part properties: properties (not ports) typed by a «Block» (or a specialisation). */
    fun partProperty(): Classification = Classification { element ->
        element is Property && element !is Port &&
            SysMLProfile.getInstance(project).block().`is`(element.type)
    }

    companion object {
        /** The customization of [project]. */
        @JvmStatic
        fun getInstance(project: Project): MDCustomizationForSysMLProfile = MDCustomizationForSysMLProfile(project)

        /** The customization of [element]'s project. */
        @JvmStatic
        fun getInstance(element: BaseElement): MDCustomizationForSysMLProfile =
            MDCustomizationForSysMLProfile(Project.getProject(element) ?: error("Element is not in a project"))
    }
}
