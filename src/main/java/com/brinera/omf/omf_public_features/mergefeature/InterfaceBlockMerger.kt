/*
 * Combines SysML InterfaceBlocks, either from a given list or from the types of a set of selected
 * ports. mergeForPorts decides whether an existing InterfaceBlock can be the target or a new one
 * must be created, then delegates to mergeInto. mergeInto runs mergeOneInto once per distinct
 * source and optionally deletes the sources afterwards. mergeOneInto retypes ports and then sorts
 * the source's owned members; a source that is kept keeps its users and gives copies of its
 * members instead. Flow properties go to mergeFlowProperty, which either folds each one into a
 * matching target flow property or moves it. Ports and plain properties are moved under a unique
 * name.
 */
package com.brinera.omf.omf_public_features.mergefeature

import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.brinera.omf.omf_core_framework.factory.SysMLFactory
import com.brinera.omf.omf_core_framework.utils.profile.Profile

object InterfaceBlockMerger {
    /**
     * Merges [sources] — a list of InterfaceBlocks — into the [target] InterfaceBlock.
     *
     * For every source other than [target]:
     *
     *  - Ports typed by the source are re-typed to [target].
     *  - Flow properties are deduplicated by identity and widened on direction
     *    (see [MergeSupport.widenDirection]).
     *  - Owned ports and other properties are re-parented with unique names.
     *
     * If [deleteSources] is `true`, every source is removed once its content
     * has been absorbed; otherwise every source keeps its members and its users,
     * and [target] receives copies of the members.
     */
    fun mergeInto(
        project: Project,
        sources: List<Class>,
        target: Class,
        deleteSources: Boolean,
    ) {
        // Dropping the target keeps it from being merged into itself or deleted, and distinct
        // stops a source listed twice from being processed twice.
        val uniqueSources = sources.filter { it != target }.distinct()
        uniqueSources.forEach { mergeOneInto(project, it, target, keepSource = !deleteSources) }

        // Deletion waits until every source has been merged, so each source's content has already
        // been moved out before any block is removed.
        if (deleteSources) {
            uniqueSources.forEach { MergeSupport.removeElement(it) }
        }
    }

    /**
     * Merges the InterfaceBlocks typing [selectedPorts] into a single
     * InterfaceBlock and returns it, or `null` when none of the ports is
     * typed by an InterfaceBlock.
     *
     * An existing InterfaceBlock (preferably the one typing [survivor]) is
     * reused as target only when every involved InterfaceBlock is used
     * exclusively by the selected ports; the other ones are then removed.
     * Otherwise a new InterfaceBlock is created under [interfaceOwner] and the
     * existing ones are left in place.
     */
    fun mergeForPorts(
        project: Project,
        selectedPorts: List<Port>,
        survivor: Port,
        interfaceOwner: Element,
    ): Class? {
        // Untyped ports and ports typed by anything other than an InterfaceBlock are skipped;
        // distinct collapses ports that share one type.
        val interfaceBlocks = selectedPorts
            .mapNotNull { it.type as? Class }
            .filter { Profile._getSysml().interfaceBlock().`is`(it) }
            .distinct()
        if (interfaceBlocks.isEmpty()) {
            return null
        }

        // A single shared InterfaceBlock needs no merge and is returned unchanged, even if
        // elements outside the selection also use it.
        if (interfaceBlocks.size == 1) {
            return interfaceBlocks.single()
        }

        // An existing InterfaceBlock may only be reused when none of them is
        // used outside the selected ports.
        val selectedPortSet = selectedPorts.toSet()
        // One InterfaceBlock used outside the selection is enough to force the new-block path,
        // which leaves those outside users' types intact.
        val canReuseExisting = interfaceBlocks.all {
            MergeSupport.interfaceBlockExclusiveTo(project, it, selectedPortSet)
        }

        if (canReuseExisting) {
            // Example: with IB1 and IB2 involved and the survivor typed by IB2, IB2 becomes the
            // target and IB1 is deleted. If the survivor's type is not an InterfaceBlock, the
            // first one found is used instead.
            val target = (survivor.type as? Class)
                ?.takeIf { Profile._getSysml().interfaceBlock().`is`(it) }
                ?: interfaceBlocks.first()

            mergeInto(project, interfaceBlocks, target, deleteSources = true)
            return target
        }

        // Otherwise everything is copied into a fresh InterfaceBlock, keeping the
        // existing ones untouched.
        val newInterfaceBlock = SysMLFactory.getInstance().createInterfaceBlock(interfaceOwner)
        // Example: a survivor named "p1" gives "p1_merged"; a null, empty or whitespace-only name
        // gives "Merged Interface".
        newInterfaceBlock.name = survivor.name?.takeIf { it.isNotBlank() }?.let { "${it}_merged" } ?: "Merged Interface"
        // The old InterfaceBlocks are kept because they are used elsewhere, with their ports,
        // properties and users; the new one receives copies.
        mergeInto(project, interfaceBlocks, newInterfaceBlock, deleteSources = false)
        return newInterfaceBlock
    }

    fun mergeSelection(
        project: Project,
        selected: List<Class>,
    ): Class {
        // The first entry is the target, and mergeInto filters it out of the sources. An empty
        // list makes first() throw NoSuchElementException.
        val target = selected.first()
        mergeInto(project, selected, target, deleteSources = true)
        return target
    }

    private fun mergeOneInto(
        project: Project,
        source: Class,
        target: Class,
        keepSource: Boolean,
    ) {
        // 1. Re-type the ports typed by the source to the target block; a kept source keeps them.
        if (!keepSource) MergeSupport.retypePorts(project, source, target)

        // Only Property names are collected. The set is rebuilt for each source, so members moved
        // in from earlier sources already count as taken.
        val takenNames = target.ownedElement.filterIsInstance<Property>().mapNotNull { it.name }.toMutableSet()

        // 2. Handle owned members. Flow properties are deduplicated by
        //    identity (name or type) with direction widening. Ports and
        //    other properties are re-parented under target with a
        //    uniquified name.
        //
        //    Iterates over a snapshot, since re-parenting and removal
        //    modify the source's owned elements. A kept source hands on
        //    copies, made beside the originals, in their place.
        val ownedElements = source.ownedElement.toList().let { members ->
            if (keepSource) members.mapNotNull { copyOf(it, source) } else members
        }
        for (element in ownedElements) {
            // Branch order matters. Flow properties are tested first, and Port comes before the
            // general Property case because a UML Port is a Property. Elements matching no branch
            // stay with the source.
            when {
                element is Property &&
                    Profile._getSysml().flowProperty().`is`(element) -> mergeFlowProperty(element, target, takenNames)

                element is Port
                -> {
                    val name = MergeSupport.uniqueName(element.name ?: "port", takenNames)
                    // Recording the name immediately keeps two members of the same source from
                    // receiving the same name.
                    takenNames += name
                    element.owner = target
                    element.name = name
                }

                element is Property
                -> {
                    val name = MergeSupport.uniqueName(element.name ?: "property", takenNames)
                    takenNames += name
                    element.owner = target
                    element.name = name
                }
            }
        }
    }

    /**
     * A copy of the flow property, port or property [member] under [owner], with its name, type
     * and flow direction; null for any other member, which stays with its block.
     */
    private fun copyOf(member: Element, owner: Class): Property? {
        val factory = SysMLFactory.getInstance()
        return when {
            member is Property && Profile._getSysml().flowProperty().`is`(member) ->
                factory.createFlowProperty(owner, member.name, member.type, MergeSupport.flowPropertyDirection(member)?.name)
            member is Port -> factory.createPort(owner, member.name, member.type)
            member is Property -> factory.createProperty(owner, member.name, member.type)
            else -> null
        }
    }

    private fun mergeFlowProperty(
        source: Property,
        target: Class,
        takenNames: MutableSet<String>,
    ) {
        // The search covers the target's current flow properties, including ones moved in from
        // earlier sources or earlier in this loop.
        val existing =
            target.ownedElement
                .filterIsInstance<Property>()
                .filter { Profile._getSysml().flowProperty().`is`(it) }
                .firstOrNull { sameFlowIdentity(it, source) }

        if (existing == null) {
            // No existing match — just re-parent under the target.
            val name = MergeSupport.uniqueName(source.name ?: "flow", takenNames)
            takenNames += name
            source.owner = target
            source.name = name
            return
        }

        // A matched source flow property contributes only its direction; the existing target
        // property is kept and the source one is deleted.
        val direction =
            MergeSupport.widenDirection(
                MergeSupport.flowPropertyDirection(existing),
                MergeSupport.flowPropertyDirection(source),
            )
        MergeSupport.setFlowPropertyDirection(existing, direction)
        MergeSupport.removeElement(source)
    }

    private fun sameFlowIdentity(
        a: Property,
        b: Property,
    ): Boolean {
        // Two properties named "power" match even with different types. Unnamed ones fall back to
        // comparing types, and when both are also untyped they never match.
        if (a.name != null && a.name == b.name) return true
        val aType = a.type
        val bType = b.type
        return aType != null && aType == bType
    }
}
