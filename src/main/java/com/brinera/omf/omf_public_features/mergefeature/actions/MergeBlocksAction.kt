/*
 * Offers a Merge Blocks command for browser and diagram selections and runs the merge of the
 * selected classes under a progress status. checkAvailability decides whether the selection
 * qualifies. actionToPerform then casts every element to Class and hands the list to
 * BlockMerger.merge, so that cast holds only because the availability check already required each
 * element to be a Class.
 */
package com.brinera.omf.omf_public_features.mergefeature.actions

import com.nomagic.ui.ProgressStatusRunner
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.brinera.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction
import com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction
import com.brinera.omf.omf_public_features.mergefeature.BlockMerger
import com.brinera.omf.omf_public_features.mergefeature.MergeSupport

/**
 * Merge Blocks action. Available when two or more owned, mergeable blocks are selected
 * in Model Browser or on a Diagram.
 */
@BrowserAction @DiagramAction @DeactivateListener
@MDAction(actionName = "Merge Blocks", category = "OMF.Merge")
class MergeBlocksAction : AUIAction() {
    /**
     * The command is available only when at least two elements are selected, the first has a
     * non-null owner, and every element is a Class that MergeSupport.isMergeableBlock accepts. A
     * single selection, or a selection that mixes in a non-class element, returns false.
     */
    override fun checkAvailability(selectedElements: List<Element>): Boolean {
        if (selectedElements.size < 2) return false
        if (selectedElements.first().owner == null) return false
        return selectedElements.all {
            it is com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class &&
                MergeSupport.isMergeableBlock(it)
        }
    }

    override fun actionToPerform(selectedElements: List<Element>) {
        val blocks = selectedElements.map { it as com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class }
        ProgressStatusRunner.runWithProgressStatus({
            BlockMerger.merge(blocks)
        }, "Merging blocks", false, 0)
    }
}
