/*
 * The plug-in's access to the SysML profile wrappers of the active project: the SysML stereotypes
 * (Block, InterfaceBlock, FlowProperty...) and the host's additional SysML stereotypes (part
 * property...). Distinct from the UML Profile metaclass.
 */
package com.brinera.omf.omf_core_framework.utils.profile

import com.nomagic.magicdraw.sysml.util.MDCustomizationForSysMLProfile
import com.nomagic.magicdraw.sysml.util.SysMLProfile
import com.brinera.omf.omf_core_framework.utils.OMFUtils

/**
 * SysML profile wrappers of the active project.
 */
object Profile {

    /** The SysML profile wrapper of the active project; throws when no project is open. */
    @JvmStatic
    fun _getSysml(): SysMLProfile = SysMLProfile.getInstance(OMFUtils.requireProject())

    /** The wrapper of the host's additional SysML stereotypes for the active project; throws when no project is open. */
    @JvmStatic
    fun _getSysmlAdditionalStereotypes(): MDCustomizationForSysMLProfile =
        MDCustomizationForSysMLProfile.getInstance(OMFUtils.requireProject())
}
