/*
 * Plain stand-in of the host tool's API (not the host itself): the SysML profile of a project
 * and typed access to its stereotypes. applyTo creates a read-only "SysML" profile with the
 * stereotypes the code uses, with their tags, and applies it to the primary model.
 */
package com.nomagic.magicdraw.sysml.util

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.uml.BaseElement
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype

/** The SysML profile of one project. */
class SysMLProfile private constructor(private val project: Project) {
    /** SysML flow directions. */
    enum class FlowDirectionKindEnum { IN, OUT, INOUT }

    /** Access to one SysML stereotype of the project. */
    open class StereotypeWrapper internal constructor(private val project: Project, private val stereotypeName: String) {
        /** The stereotype, or null when the project has no SysML profile. */
        val stereotype: Stereotype?
            get() = profileOf(project)?.let { StereotypesHelper.getStereotype(project, stereotypeName, it) }

        /** True when the stereotype, or one specialising it, is applied to [element]. */
        open fun `is`(element: Element?): Boolean =
            StereotypesHelper.hasStereotypeOrDerived(element, stereotype)

        /** The stereotype, applying the SysML profile to the project first when it is missing. */
        internal fun required(): Stereotype = stereotype ?: run {
            applyTo(project)
            stereotype ?: error("No SysML stereotype $stereotypeName")
        }
    }

    /** «FlowProperty», with its direction tag. */
    class FlowPropertyStereotype internal constructor(project: Project) : StereotypeWrapper(project, FLOW_PROPERTY) {
        /** The flow direction of [property], or null when not set. */
        fun getDirection(property: Element): FlowDirectionKindEnum? {
            val st = stereotype ?: return null
            val text = StereotypesHelper.getStereotypePropertyValue(property, st, DIRECTION).firstOrNull() ?: return null
            return FlowDirectionKindEnum.entries.firstOrNull { it.name.equals(text.toString(), ignoreCase = true) }
        }

        /** Sets the flow direction of [property] (applying «FlowProperty» when needed). */
        fun setDirection(property: Element, direction: FlowDirectionKindEnum?) {
            StereotypesHelper.setStereotypePropertyValue(property, required(), DIRECTION, direction?.name?.lowercase())
        }
    }

    /** «ElementPropertyPath» (applied as its specialisation «NestedConnectorEnd»), with its property path tag. */
    class ElementPropertyPathStereotype internal constructor(project: Project) :
        StereotypeWrapper(project, ELEMENT_PROPERTY_PATH) {
        /** The property path of connector end [end] (outermost part first), empty when none. */
        fun getPropertyPath(end: Element): List<Element> {
            val base = stereotype ?: return emptyList()
            val applied = end.appliedStereotype.firstOrNull { StereotypesHelper.isDerived(it, base) }
                ?: return emptyList()
            return StereotypesHelper.getStereotypePropertyValue(end, applied, PROPERTY_PATH).filterIsInstance<Element>()
        }

        /** Sets the property path of connector end [end] (applying «NestedConnectorEnd» when needed). */
        fun setPropertyPath(end: Element, path: List<Element>) {
            val base = required()
            val applied = end.appliedStereotype.firstOrNull { StereotypesHelper.isDerived(it, base) }
                ?: StereotypesHelper.getStereotype(project(end), NESTED_CONNECTOR_END) ?: base
            StereotypesHelper.setStereotypePropertyValue(end, applied, PROPERTY_PATH, path)
        }

        private fun project(end: Element) = Project.getProject(end) ?: error("Element is not in a project")
    }

    /** «Block». */
    fun block(): StereotypeWrapper = StereotypeWrapper(project, BLOCK)

    /** «InterfaceBlock». */
    fun interfaceBlock(): StereotypeWrapper = StereotypeWrapper(project, INTERFACE_BLOCK)

    /** «ConstraintBlock». */
    fun constraintBlock(): StereotypeWrapper = StereotypeWrapper(project, CONSTRAINT_BLOCK)

    /** «FlowProperty». */
    fun flowProperty(): FlowPropertyStereotype = FlowPropertyStereotype(project)

    /** «ElementPropertyPath». */
    fun elementPropertyPath(): ElementPropertyPathStereotype = ElementPropertyPathStereotype(project)

    companion object {
        /** Name of the SysML profile. */
        const val PROFILE_NAME = "SysML"
        private const val URI = "http://www.omg.org/spec/SysML/20181001/SysML"
        private const val BLOCK = "Block"
        private const val INTERFACE_BLOCK = "InterfaceBlock"
        private const val CONSTRAINT_BLOCK = "ConstraintBlock"
        private const val VALUE_TYPE = "ValueType"
        private const val FLOW_PROPERTY = "FlowProperty"
        private const val ELEMENT_PROPERTY_PATH = "ElementPropertyPath"
        private const val NESTED_CONNECTOR_END = "NestedConnectorEnd"
        private const val PROXY_PORT = "ProxyPort"
        private const val FULL_PORT = "FullPort"
        private const val DIRECTION = "direction"
        private const val PROPERTY_PATH = "propertyPath"

        /** The SysML profile of [project]. */
        @JvmStatic
        fun getInstance(project: Project): SysMLProfile = SysMLProfile(project)

        /** The SysML profile of [element]'s project. */
        @JvmStatic
        fun getInstance(element: BaseElement): SysMLProfile =
            SysMLProfile(Project.getProject(element) ?: error("Element is not in a project"))

        internal fun profileOf(project: Project): Profile? =
            StereotypesHelper.getAllProfiles(project).firstOrNull { it.name == PROFILE_NAME }

        /**
         * Creates the read-only "SysML" profile in [project] (owned by the primary model, which
         * gets a profile application) with the stereotypes «Block», «InterfaceBlock»,
         * «ConstraintBlock», «ValueType», «FlowProperty» (tag direction), «ElementPropertyPath»
         * (tag propertyPath), «NestedConnectorEnd», «ProxyPort» and «FullPort». Does nothing when
         * the project has the profile already. Returns the profile.
         */
        fun applyTo(project: Project): Profile {
            profileOf(project)?.let { return it }
            val factory = project.elementsFactory
            val model = project.primaryModel
            val profile = factory.createProfileInstance()
            profile.name = PROFILE_NAME
            profile.uri = URI
            profile.owner = model
            fun stereotype(name: String, metaclass: java.lang.Class<*>, general: Stereotype? = null): Stereotype {
                val st = StereotypesHelper.createStereotype(profile, name, listOf(metaclass))
                general?.let { g ->
                    val generalization = factory.createGeneralizationInstance()
                    generalization.general = g
                    generalization.owner = st
                }
                return st
            }
            fun tag(st: Stereotype, name: String, upper: Int) {
                val tag = factory.createPropertyInstance()
                tag.name = name
                tag.upper = upper
                tag.owner = st
            }
            val block = stereotype(BLOCK, Class::class.java)
            stereotype(INTERFACE_BLOCK, Class::class.java, block)
            stereotype(CONSTRAINT_BLOCK, Class::class.java, block)
            stereotype(VALUE_TYPE, Class::class.java)
            tag(stereotype(FLOW_PROPERTY, Property::class.java), DIRECTION, 1)
            val path = stereotype(ELEMENT_PROPERTY_PATH, ConnectorEnd::class.java)
            tag(path, PROPERTY_PATH, -1)
            stereotype(NESTED_CONNECTOR_END, ConnectorEnd::class.java, path)
            stereotype(PROXY_PORT, Port::class.java)
            stereotype(FULL_PORT, Port::class.java)
            val application = factory.createProfileApplicationInstance()
            application.appliedProfile = profile
            application.owner = model
            profile.readOnly = true
            return profile
        }
    }
}
