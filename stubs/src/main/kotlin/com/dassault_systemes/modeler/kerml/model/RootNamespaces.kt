/*
 * Plain stand-in of the host's SysML v2 plug-in: access to the root namespaces of a project's
 * SysML v2 model (one per textual document) and to the root namespace holding an element.
 */
package com.dassault_systemes.modeler.kerml.model

import com.dassault_systemes.modeler.foundation.model.ModelElement
import com.dassault_systemes.modeler.kerml.model.kerml.Namespace
import com.dassault_systemes.modeler.magic.sysml.core.SysMLProjects
import com.nomagic.ci.persistence.IPrimaryProject
import org.eclipse.emf.ecore.util.EcoreUtil

/** Finds root namespaces. */
object RootNamespaces {

    /** The root namespaces of [primaryProject]'s SysML v2 model; empty for other projects. */
    @JvmStatic
    fun getRoots(primaryProject: IPrimaryProject): List<ModelElement> =
        SysMLProjects.of(primaryProject.getProject())?.roots.orEmpty()

    /** The root namespace that holds [element] (itself when it is one), or null. */
    @JvmStatic
    fun getRootNamespace(element: ModelElement): ModelElement? =
        EcoreUtil.getRootContainer(element) as? Namespace
}
