/*
 * Reads and writes a feature's values in the host's environment options, in the plug-in's group
 * (where the options dialog shows them and the host saves them). Features extend it with typed
 * accessors of their own options.
 */
package com.brinera.omf.omf_core_framework.feature

import com.nomagic.magicdraw.properties.Property
import com.brinera.omf.omf_core_framework.errors.exceptions.core.FeatureRegisteringException

/**
 * Access to the environment options of [feature]'s plug-in.
 */
open class EnvOptionsHelper(feature: OMFFeature?) {

    private val ownerFeature: OMFFeature? = feature

    /** The feature whose options this helper reads; throws [FeatureRegisteringException] when it was given none. */
    protected val feature: OMFFeature
        get() = ownerFeature ?: throw FeatureRegisteringException("Environment options helper has no feature")

    /**
     * The property with id [name] in the plug-in's environment options group; throws
     * [FeatureRegisteringException] without the group and IllegalArgumentException for an unknown name.
     */
    fun getPropertyByName(name: String): Property {
        val group = feature.plugin.environmentOptionsGroup.orElseThrow {
            FeatureRegisteringException("Environment options group not registered for plugin")
        }
        return group.getProperty(name)
            ?: throw IllegalArgumentException("No environment option named \"$name\"")
    }
}
