/*
 * Folds several blocks into the first one of a list. merge validates the input and builds a set of
 * names already used under the target. For each further block it then retypes that block's usages
 * to the target, moves the block's owned elements under the target through MergeSupport, passing
 * the shared name set, and finally removes the emptied block.
 */
package com.brinera.omf.omf_public_features.mergefeature

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.brinera.omf.omf_core_framework.utils.OMFUtils

/**
 * Merges two or more blocks (as accepted by [MergeSupport.isMergeableBlock])
 * into a single target.
 *
 * The **first** selected block is the merge target. All subsequent blocks are
 * absorbed into it:
 *
 *  - Anything typed by a source block is retyped to the target.
 *  - Every owned element is re-parented under the target, with name
 *    collisions resolved through [MergeSupport.reparentWithUniqueName].
 *  - Each source block is removed afterwards.
 */
object BlockMerger {

    /**
     * Merges [selectedBlocks] into the first element, removing the remaining
     * blocks from the model. Returns the surviving [Class].
     *
     * @throws IllegalArgumentException if [selectedBlocks] has fewer than two
     *   entries or contains a non-block classifier.
     * @throws IllegalStateException if no project is open.
     */
    fun merge(selectedBlocks: List<Class>): Class {
        // Both checks run before any retyping or moving, so a rejected selection leaves the model
        // unchanged.
        require(selectedBlocks.size >= 2) { "At least two blocks are required to merge." }
        require(selectedBlocks.all { MergeSupport.isMergeableBlock(it) }) {
            "All selected classifiers must be blocks or block-derived types."
        }

        val target = selectedBlocks.first()
        // The project is looked up only after validation; with no open project, error throws
        // IllegalStateException before anything has been modified.
        val project = OMFUtils.getProject() ?: error("No open project")
        // Every entry after the first, other than the target itself, is a source to absorb.
        val toMerge = selectedBlocks.drop(1).filter { it != target }

        // Collect the names already used in the target so re-parented elements
        // can be renamed without collision.
        val takenNames =
            target.ownedElement.mapNotNull { (it as? NamedElement)?.name }
                .toMutableSet()

        for (source in toMerge) {
            // 1. Retype anything whose type is this source block to the target.
            MergeSupport.retypeTypedBy(project, source, target)

            // 2. Move each owned element (and its sub-structure) into the target.
            val ownedElements = source.ownedElement.toList()
            for (element in ownedElements) {
                MergeSupport.reparentWithUniqueName(element, target, takenNames)
            }

            // 3. Remove the source block.
            MergeSupport.removeElement(source)
        }

        // This is the same instance passed in first, now owning the absorbed content.
        return target
    }
}
