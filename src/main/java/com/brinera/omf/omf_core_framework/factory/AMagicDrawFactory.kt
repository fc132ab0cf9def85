/*
 * Base of the plug-in's model element factories. A factory's public methods create elements in the
 * model (the MCP "factory" category lists and calls them by reflection); this base holds what they
 * share: the project of an owner, adding a new element under its owner with a name, and applying
 * a stereotype. Callers run the factory methods inside a model session.
 */
package com.brinera.omf.omf_core_framework.factory

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype

/**
 * A model element factory.
 */
abstract class AMagicDrawFactory {

    /** The project of [owner]; throws when the element belongs to no open project. */
    protected fun projectOf(owner: Element): Project =
        Project.getProject(owner) ?: throw IllegalArgumentException("${owner.humanName} belongs to no open project")

    /**
     * Adds the new [element] under [owner] and names it [name] (when given and not blank);
     * returns the element.
     */
    protected fun <T : Element> addToModel(element: T, owner: Element, name: String?): T {
        ModelElementsManager.getInstance().addElement(element, owner)
        if (!name.isNullOrBlank() && element is NamedElement) {
            element.name = name
        }
        return element
    }

    /**
     * Applies [stereotype] to [element]; [what] names the stereotype in the error raised when the
     * project has no such stereotype (its profile is not applied).
     */
    protected fun applyStereotype(element: Element, stereotype: Stereotype?, what: String) {
        val applied = stereotype
            ?: throw IllegalStateException("The project has no «$what» stereotype (SysML is not applied)")
        StereotypesHelper.addStereotype(element, applied)
    }
}
