/*
 * The element catalogue of the MCP "create" category: the kinds of SysML element a client can
 * create by name (Package, Block, Port...), which of them fit under a given owner, and their
 * creation. Each kind is made by a SysMLFactory method called through the feature's "factory"
 * category, which runs it in a model session of its own.
 */
package com.brinera.omf.omf_core_framework.feature.mcp

import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.brinera.omf.omf_core_framework.factory.SysMLFactory

/**
 * The "create" catalogue.
 */
object CreateElementTools {

    /** One kind of the catalogue: its [name], the SysMLFactory [method] making it, and the owners it fits under. */
    private class Kind(val name: String, val method: String, val fitsUnder: (Element) -> Boolean)

    private val underPackage: (Element) -> Boolean = { it is Package }
    private val underClass: (Element) -> Boolean = { it is Class }

    private val catalogue = listOf(
        Kind("Package", "createPackage", underPackage),
        Kind("Block", "createBlock", underPackage),
        Kind("InterfaceBlock", "createInterfaceBlock", underPackage),
        Kind("ConstraintBlock", "createConstraintBlock", underPackage),
        Kind("Signal", "createSignal", underPackage),
        Kind("Property", "createProperty", underClass),
        Kind("Port", "createPort", underClass),
        Kind("FlowProperty", "createFlowProperty", underClass),
        // A state machine is a class too, so it is excluded from the class owners.
        Kind("StateMachine", "createStateMachine") { it is Package || (it is Class && it !is StateMachine) },
        Kind("Region", "createRegion") { it is StateMachine || it is State },
        Kind("State", "createState") { it is Region },
    )

    /** The names of every kind in the catalogue, usable as "create" operation names. */
    fun listCatalogToolNames(): List<String> = catalogue.map { it.name }

    /** The names of the kinds that can be created under [owner]. */
    fun listTypeNames(owner: Element): List<String> = catalogue.filter { it.fitsUnder(owner) }.map { it.name }

    /**
     * Creates an element of the kind [typeName] (case ignored) under [owner], named [elementName]
     * when it is not blank, through [feature]'s "factory" category; returns the new element.
     * Throws IllegalArgumentException for an unknown kind or an owner the kind does not fit under.
     */
    fun create(feature: MCPFeature, typeName: String, owner: Element, elementName: String?): Any? {
        val kind = catalogue.firstOrNull { it.name.equals(typeName.trim(), ignoreCase = true) }
            ?: throw IllegalArgumentException(
                "Unknown element type \"$typeName\"; known types: ${listCatalogToolNames().joinToString()}"
            )
        if (!kind.fitsUnder(owner)) {
            throw IllegalArgumentException(
                "A ${kind.name} cannot be created under ${owner.humanName}; types allowed there: " +
                    listTypeNames(owner).joinToString().ifEmpty { "none" }
            )
        }
        val name = elementName?.takeIf { it.isNotBlank() }
        return feature.call("factory", "${SysMLFactory::class.java.simpleName}.${kind.method}", owner, name)
    }

    /** The owner of new elements when the client names none: the project's primary model. */
    fun defaultOwner(project: Project): Element? = project.primaryModel
}
