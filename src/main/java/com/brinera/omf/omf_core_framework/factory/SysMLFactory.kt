/*
 * Creates SysML model elements under an owner: packages, blocks, interface blocks, constraint
 * blocks, signals, properties, ports, flow properties, and state machines with their regions and
 * states. Each method makes the element with the project's elements factory, adds it under the
 * owner, names it and applies its SysML stereotype. Callers run the methods inside a model
 * session; the MCP "factory" category lists and calls them by reflection.
 */
package com.brinera.omf.omf_core_framework.factory

import com.nomagic.magicdraw.sysml.util.SysMLProfile
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Type
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import java.util.Locale

/**
 * Factory of SysML elements. Every `name` argument is optional; a null or blank name leaves the
 * element unnamed.
 */
class SysMLFactory private constructor() : AMagicDrawFactory() {

    /** Creates a package under [owner]. */
    @JvmOverloads
    fun createPackage(owner: Element, name: String? = null): Package =
        addToModel(projectOf(owner).elementsFactory.createPackageInstance(), owner, name)

    /** Creates a «Block» class under [owner]. */
    @JvmOverloads
    fun createBlock(owner: Element, name: String? = null): Class =
        createStereotypedClass(owner, name, "Block") { it.block().stereotype }

    /** Creates an «InterfaceBlock» class under [owner]. */
    @JvmOverloads
    fun createInterfaceBlock(owner: Element, name: String? = null): Class =
        createStereotypedClass(owner, name, "InterfaceBlock") { it.interfaceBlock().stereotype }

    /** Creates a «ConstraintBlock» class under [owner]. */
    @JvmOverloads
    fun createConstraintBlock(owner: Element, name: String? = null): Class =
        createStereotypedClass(owner, name, "ConstraintBlock") { it.constraintBlock().stereotype }

    /** Creates a signal under [owner]. */
    @JvmOverloads
    fun createSignal(owner: Element, name: String? = null): Signal =
        addToModel(projectOf(owner).elementsFactory.createSignalInstance(), owner, name)

    /** Creates a property of the block [owner], typed by [type] when given (a block type makes it a part property). */
    @JvmOverloads
    fun createProperty(owner: Class, name: String? = null, type: Type? = null): Property {
        val property = addToModel(projectOf(owner).elementsFactory.createPropertyInstance(), owner, name)
        if (type != null) property.type = type
        return property
    }

    /** Creates a port of the block [owner], typed by [type] (usually an interface block) when given. */
    @JvmOverloads
    fun createPort(owner: Class, name: String? = null, type: Type? = null): Port {
        val port = addToModel(projectOf(owner).elementsFactory.createPortInstance(), owner, name)
        if (type != null) port.type = type
        return port
    }

    /**
     * Creates a «FlowProperty» of [owner] (a block or interface block), typed by [type] when
     * given, with the [direction] "in", "out" or "inout" when given.
     */
    @JvmOverloads
    fun createFlowProperty(owner: Class, name: String? = null, type: Type? = null, direction: String? = null): Property {
        val flowDirection = direction?.let { parseDirection(it) }
        val flowProperty = createProperty(owner, name, type)
        val sysml = SysMLProfile.getInstance(owner)
        applyStereotype(flowProperty, sysml.flowProperty().stereotype, "FlowProperty")
        if (flowDirection != null) sysml.flowProperty().setDirection(flowProperty, flowDirection)
        return flowProperty
    }

    /** Creates a state machine under [owner] (a block or a package), with one region for its states. */
    @JvmOverloads
    fun createStateMachine(owner: Element, name: String? = null): StateMachine {
        val stateMachine = addToModel(projectOf(owner).elementsFactory.createStateMachineInstance(), owner, name)
        createRegion(stateMachine)
        return stateMachine
    }

    /** Creates a region of [owner], a state machine or a (composite) state. */
    @JvmOverloads
    fun createRegion(owner: Element, name: String? = null): Region {
        if (owner !is StateMachine && owner !is State) {
            throw IllegalArgumentException("A region belongs to a state machine or a state, not to ${owner.humanName}")
        }
        return addToModel(projectOf(owner).elementsFactory.createRegionInstance(), owner, name)
    }

    /** Creates a state in the region [owner]. */
    @JvmOverloads
    fun createState(owner: Region, name: String? = null): State =
        addToModel(projectOf(owner).elementsFactory.createStateInstance(), owner, name)

    /** Creates a class under [owner] and applies the stereotype [what] that [stereotype] picks from the owner's SysML profile. */
    private fun createStereotypedClass(
        owner: Element,
        name: String?,
        what: String,
        stereotype: (SysMLProfile) -> Stereotype?,
    ): Class {
        val created = addToModel(projectOf(owner).elementsFactory.createClassInstance(), owner, name)
        applyStereotype(created, stereotype(SysMLProfile.getInstance(owner)), what)
        return created
    }

    private fun parseDirection(direction: String): SysMLProfile.FlowDirectionKindEnum =
        SysMLProfile.FlowDirectionKindEnum.entries.firstOrNull {
            it.name == direction.trim().uppercase(Locale.ROOT)
        } ?: throw IllegalArgumentException("Flow direction must be in, out or inout, not \"$direction\"")

    companion object {
        private val INSTANCE = SysMLFactory()

        /** The plug-in's SysML factory. */
        @JvmStatic
        fun getInstance(): SysMLFactory = INSTANCE
    }
}
