/*
 * Collapses a list of parts into its first entry. The mergeable Class types of all selected parts
 * are merged, and every selected part is retyped to the result. Each other part then has its
 * connectors moved to the survivor before that part is removed from the model.
 */
package com.brinera.omf.omf_public_features.mergefeature

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property

/**
 * Merges two or more [Property] (parts) into the first one:
 *  - merges the typed [com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class] blocks into one
 *    (via [BlockMerger]) and repoints every selected part at the merged block,
 *  - rewires every other part's connectors to the surviving part and removes the merged parts.
 */
internal object PartMerger {

    fun merge(selectedParts: List<Property>): Property {
        require(selectedParts.size >= 2) { "At least two parts are required to merge." }
        val survivor = selectedParts.first()
        val partsToRemove = selectedParts.drop(1)

        // 1) Merge the typed blocks (no-op when fewer than two mergeable block types remain).
        val blocks = selectedParts.mapNotNull { it.type as? Class }.filter { MergeSupport.isMergeableBlock(it) }.distinct()
        // With fewer than two mergeable blocks nothing is retyped; for example, three parts where
        // only one is typed by a mergeable Class keep their original types.
        if (blocks.size >= 2) {
            val mergedBlock = BlockMerger.merge(blocks)
            selectedParts.forEach { it.type = mergedBlock }
        }

        // 2) Rewire the doomed parts' connectors onto the survivor, then remove them.
        partsToRemove.forEach { part ->
            MergeSupport.rewirePartConnectors(part, survivor)
            // Removal comes after rewiring, so the part's connectors are already on the survivor
            // when the part is deleted.
            MergeSupport.removeElement(part)
        }

        return survivor
    }
}
