/*
 * Declares the merge feature, named "Merge Feature", whose actions merge blocks, parts, ports and
 * interface blocks from the containment tree and from diagrams.
 */
package com.brinera.omf.omf_public_features.mergefeature

import com.brinera.omf.omf_core_framework.feature.SimpleFeature
import com.brinera.omf.omf_core_framework.feature.registrables.actions.UIAction
import com.brinera.omf.omf_public_features.mergefeature.actions.MergeBlocksAction
import com.brinera.omf.omf_public_features.mergefeature.actions.MergeInterfaceBlocksAction
import com.brinera.omf.omf_public_features.mergefeature.actions.MergePartsAction
import com.brinera.omf.omf_public_features.mergefeature.actions.MergePortsAction

class MergeFeature : SimpleFeature("Merge Feature") {
    /**
     * java.util.List.of builds an unmodifiable list.
     */
    override fun initFeatureActions(): List<UIAction> = java.util.List.of(
        MergeBlocksAction(),
        MergePartsAction(),
        MergePortsAction(),
        MergeInterfaceBlocksAction()
    )
}
