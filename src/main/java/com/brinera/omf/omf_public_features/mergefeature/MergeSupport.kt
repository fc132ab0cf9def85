/*
 * Supplies the stateless helpers that a block merge is built from, and every helper acts on the
 * model it is handed as soon as it is called. Selection rules decide whether a class may take part
 * in a merge. Other helpers move a merged block's members under the kept block with names that do
 * not collide, and retype ports and parts from the merged block to the kept one. Port and part
 * helpers move connector roles, partWithPort references, property paths, send-signal ports and
 * trigger ports over to the kept element. The rewiring helpers only re-point references and never
 * delete anything; deletion happens separately through removeElement.
 */
package com.brinera.omf.omf_public_features.mergefeature

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.openapi.uml.ReadOnlyElementException
import com.nomagic.magicdraw.sysml.util.SysMLProfile
import com.nomagic.magicdraw.uml.ClassTypes
import com.nomagic.magicdraw.uml.Finder
import com.nomagic.magicdraw.uml2.Connectors
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.classes.mdinterfaces.Interface
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Association
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Type
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Trigger
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype
import com.brinera.omf.omf_core_framework.errormanagement2.exceptions.OMFCriticalException
import com.brinera.omf.omf_core_framework.utils.OMFUtils
import com.brinera.omf.omf_core_framework.utils.profile.Profile

/**
 * Shared building blocks for merging blocks (selection rules, reparenting,
 * delete-safety queries, port and part re-wiring and element removal).
 */
object MergeSupport {
    // ---------- Selection rules ----------

    /**
     * True when [clazz] is a Block usable as a merge-blocks operand. Interfaces,
     * associations and interface blocks are excluded. SysML blocks, constraint blocks
     * and any configured additional block stereotype (fallback by name) are accepted.
     */
    fun isMergeableBlock(clazz: Class): Boolean {
        // Interfaces and associations are rejected before any stereotype lookup, so they are never
        // accepted, even when they carry a configured stereotype.
        if (clazz is Interface || clazz is Association) return false
        val sysml = Profile._getSysml()
        // The interface-block test runs before the block test, so an interface block is rejected
        // even if it also counts as a block.
        if (sysml.interfaceBlock().`is`(clazz)) return false
        val blockStereotype = sysml.block().stereotype
        // hasStereotypeOrDerived also accepts stereotypes specialised from Block, and the null
        // check skips this test when the SysML profile has no Block stereotype.
        if (blockStereotype != null && StereotypesHelper.hasStereotypeOrDerived(clazz, blockStereotype)) return true
        if (sysml.constraintBlock().`is`(clazz)) return true
        // A configured name matches in either of two ways: case-insensitively against the names of
        // the class's applied stereotypes, or through the stereotype looked up by that name,
        // derived stereotypes included; an empty configuration gives false.
        return MergeBlocksConfig.additionalBlockStereotypeNames.any { name ->
            clazz.appliedStereotype.any { it.name.equals(name, ignoreCase = true) } ||
                findStereotypeByName(name)?.let { StereotypesHelper.hasStereotypeOrDerived(clazz, it) } == true
        }
    }

    private fun findStereotypeByName(name: String): Stereotype? {
        // With no open project, no lookup is possible, so a configured name can then match only
        // through the applied-stereotype check in isMergeableBlock.
        val project = OMFUtils.getProject() ?: return null
        // Search all profiles plus their nested packages (recursively), then fall back
        // to StereotypesHelper.getStereotype(project, name).
        val profiles = StereotypesHelper.getAllProfiles(project)
        // Recurses depth-first, listing a package's own stereotypes before those of its nested
        // packages, and the Sequence keeps the walk lazy.
        fun stereotypesOf(profile: Package): Sequence<Stereotype> =
            (
                profile.ownedStereotype.asSequence() +
                    profile.nestedPackage
                        .asSequence()
                        .flatMap { stereotypesOf(it) }
            )
        // The first case-insensitive match in profile order wins, so when two profiles define the
        // same name, the earlier one is used; the helper lookup runs only when nothing matched.
        return profiles.asSequence()
            .flatMap { stereotypesOf(it) }
            .firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: StereotypesHelper.getStereotype(project, name)
    }

    // ---------- Redefinition ----------

    /**
     * Moves [element] under [newOwner], renaming it to a name not yet in [takenNames]
     * when it has a name. [takenNames] is updated in place with the assigned name.
     */
    fun reparentWithUniqueName(
        element: Element,
        newOwner: Element,
        takenNames: MutableSet<String>,
    ) {
        (element as? NamedElement)?.let { named ->
            named.name?.let { existing ->
                val candidate = uniqueName(existing, takenNames)
                // Recording the assigned name means a later call with the same set cannot hand it
                // out again, e.g. two members named "x" become "x" and "x2".
                takenNames.add(candidate)
                named.name = candidate
            }
        }
        // Unnamed elements are moved too; uniqueness is checked only against takenNames, not
        // against the new owner's actual members.
        element.owner = newOwner
    }

    /**
     * Re-points every property or port in the project currently typed by [from] so it is typed by [to].
     */
    fun retypeTypedBy(
        project: Project,
        from: Class,
        to: Class,
    ) {
        // A UML Port is a Property, so this pass retypes ports as well as parts, which makes it
        // cover what retypePorts and retypeParts do together.
        Finder
            .byTypeRecursively()
            .find<Property>(project, ClassTypes.getSubtypesArray(Property::class.java))
            .filter { it.type == from }
            .forEach { it.type = to }
    }

    // ---------- Delete safety ----------

    /** All ports in [project] typed by [type]. */
    fun portsTypedBy(
        project: Project,
        type: Type,
    ): List<Port> =
        Finder
            .byTypeRecursively()
            .find<Port>(project, arrayOf<java.lang.Class<*>>(Port::class.java))
            .filter { it.type == type }

    /** All non-port properties in [project] typed by [block]. */
    fun partsTypedBy(
        project: Project,
        block: Class,
    ): List<Property> =
        Finder
            .byTypeRecursively()
            .find<Property>(project, arrayOf<java.lang.Class<*>>(Property::class.java))
            .filter { it !is Port && it.type == block }

    /**
     * True when the interface block types at least one port and every port it types is
     * in [selectedPorts]; if any other port still types it, false is returned.
     */
    fun interfaceBlockExclusiveTo(
        project: Project,
        interfaceBlock: Class,
        selectedPorts: Set<Port>,
    ): Boolean {
        // The Set removes duplicates, so the check below compares distinct ports only.
        val users = portsTypedBy(project, interfaceBlock).toSet()
        // When no port uses the type, the result is false rather than a vacuously true all().
        return users.isNotEmpty() && users.all { it in selectedPorts }
    }

    // ---------- Port merge ----------

    /**
     * Re-points every connector attached to [from] so it is attached to [to] instead
     * (the connector itself is kept; its ends and paths naming [from] now name [to]).
     */
    fun rewirePortConnectors(
        from: Port,
        to: Port,
    ) {
        // Each connector keeps its identity; only its ends' roles, partWithPort values and
        // property paths change from the removed port to the kept one.
        Connectors
            .collectConnectors(from)
            .toList() // snapshot: re-pointing roles below mutates the collected view
            .forEach { rewireConnectorEnd(it, from, to) }
    }

    /**
     * Re-points the project references that name the [from] port so they name the [to]
     * port instead: every [SendSignalAction] `onPort` and every [Trigger] `port` member
     * found through the model.
     */
    fun retargetPortUsages(
        project: Project,
        from: Port,
        to: Port,
    ) {
        // Send-signal actions have a single onPort, so they are reassigned directly.
        Finder
            .byTypeRecursively()
            .find<SendSignalAction>(project, arrayOf<java.lang.Class<*>>(SendSignalAction::class.java))
            .filter { it.onPort == from }
            .forEach { it.onPort = to }

        // Triggers hold a collection of ports, so the removed port is replaced inside that
        // collection rather than by assignment.
        Finder
            .byTypeRecursively()
            .find<Trigger>(project, arrayOf<java.lang.Class<*>>(Trigger::class.java))
            .filter { from in it.port }
            .forEach {
                it.port.remove(from)
                // The kept port is added only when missing, so a trigger that already listed both
                // ports ends up with one entry, not a duplicate.
                if (to !in it.port) it.port.add(to)
            }
    }

    // ---------- Part merge (re-point part syntactic references to the kept part) ----------

    /**
     * Re-points the syntactic usages of [from] to [to]:
     *  - connector-end `partWithPort` references, and
     *  - the connectors of [from], whose ends with role [from] are swapped to [to], and
     *  - every path segment naming [from], on any connector of the project.
     */
    fun rewirePartConnectors(
        from: Property,
        to: Property,
    ) {
        // Snapshot: re-pointing partWithPort removes the end from this collection.
        from.get_connectorEndOfPartWithPort().toList().forEach { it.partWithPort = to }
        // Once partWithPort is re-pointed, the part's connectors have their roles rewritten so that
        // ends naming the removed part name the kept part.
        Connectors
            .collectConnectors(from)
            .toList() // snapshot: re-pointing roles below mutates the collected view
            .forEach { connector ->
                connector.end.forEach { if (it.role == from) it.role = to }
            }
        // Path segments naming the removed part are rewritten on every connector of the project:
        // the part's own, and nested ends whose role is a port of the part or of a part inside it.
        Finder
            .byTypeRecursively()
            .find<Connector>(Project.getProject(from) ?: return, arrayOf<java.lang.Class<*>>(Connector::class.java))
            .forEach { rewireConnectorPath(it, from, to) }
    }

    private fun rewireConnectorEnd(
        connector: Connector,
        from: Port,
        to: Port,
    ) {
        // Every end is checked on its own, so a connector whose two ends both touch the removed
        // port gets both ends updated.
        connector.end.forEach { end ->
            if (end.role == from) end.role = to
            if (end.partWithPort == from) end.partWithPort = to
            rewireConnectorPath(end, from, to)
        }
    }

    /**
     * This overload applies the path rewrite to each end of a connector; it is used when a part,
     * rather than a port, is replaced.
     */
    private fun rewireConnectorPath(
        connector: Connector,
        from: Element,
        to: Element,
    ) {
        connector.end.forEach { rewireConnectorPath(it, from, to) }
    }

    /**
     * Each path segment equal to from is swapped in place, e.g. [a, from, b] becomes [a, to, b],
     * so order and length stay the same.
     */
    private fun rewireConnectorPath(
        end: ConnectorEnd,
        from: Element,
        to: Element,
    ) {
        val path = Profile._getSysml().elementPropertyPath().getPropertyPath(end)
        // The path is written back only when it contains from, so ends that do not reference it
        // are left untouched.
        if (from in path) {
            Profile._getSysml().elementPropertyPath().setPropertyPath(
                end,
                path.map { if (it == from) to else it },
            )
        }
    }

    // ---------- Removal (with readonly protection) ----------

    fun removeElement(element: Element) {
        try {
            // Only ReadOnlyElementException is turned into an OMFCriticalException carrying the
            // element's human name; any other exception passes through unchanged.
            ModelElementsManager.getInstance().removeElement(element)
        } catch (e: ReadOnlyElementException) {
            throw OMFCriticalException(
                "Cannot remove element ${element.humanName}",
                e,
            )
        }
    }

    // ---------- Item-flow property direction ----------

    fun flowPropertyDirection(flow: Property): SysMLProfile.FlowDirectionKindEnum? =
        Profile._getSysml().flowProperty().getDirection(flow)

    /**
     * Both direction helpers go through the SysML profile's FlowProperty accessors, so the
     * property must be usable as a flow property there.
     */
    fun setFlowPropertyDirection(
        flow: Property,
        direction: SysMLProfile.FlowDirectionKindEnum,
    ) {
        Profile._getSysml().flowProperty().setDirection(flow, direction)
    }

    /** Widens two item-flow directions into a single one able to carry both. */
    fun widenDirection(
        a: SysMLProfile.FlowDirectionKindEnum?,
        b: SysMLProfile.FlowDirectionKindEnum?,
    ): SysMLProfile.FlowDirectionKindEnum =
        when {
            // When both sides are null, the result falls back to INOUT so that a direction is
            // always returned.
            a == null -> b ?: SysMLProfile.FlowDirectionKindEnum.INOUT
            // A single known direction wins, e.g. (OUT, null) gives OUT.
            b == null -> a
            // Equal directions stay as they are; unequal ones, e.g. IN and OUT, widen to INOUT.
            a == b -> a
            else -> SysMLProfile.FlowDirectionKindEnum.INOUT
        }

    // ---------- Uniqueness ----------

    fun uniqueName(
        base: String,
        taken: Set<String>,
    ): String {
        // A base name that is still free is returned as it is, with no suffix.
        if (base !in taken) return base
        var i = 2
        // Suffixes start at 2 and count up past taken values, e.g. base "p" with {"p", "p2"} taken
        // gives "p3".
        while ("$base$i" in taken) i++
        return "$base$i"
    }

    /**
     * Re-points every port in the project typed by [from] so it is typed by [to].
     */
    fun retypePorts(
        project: Project,
        from: Class,
        to: Class,
    ) {
        // Only ports are retyped here; parts typed by from keep their type.
        portsTypedBy(project, from).forEach { it.type = to }
    }

    /**
     * Re-points every non-port property in the project typed by [from] so it is typed by [to].
     */
    fun retypeParts(
        project: Project,
        from: Class,
        to: Class,
    ) {
        // Only non-port properties are retyped here, so ports keep their type.
        partsTypedBy(project, from).forEach { it.type = to }
    }
}
