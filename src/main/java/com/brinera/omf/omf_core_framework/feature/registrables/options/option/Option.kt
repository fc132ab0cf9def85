/*
 * An option a feature declares (initOptions): a host property that the plug-in registers in the
 * option's store when the feature is registered.
 */
package com.brinera.omf.omf_core_framework.feature.registrables.options.option

/**
 * A feature option.
 */
interface Option {

    /** Adds the property to its store, which loads the saved value; registering it again changes nothing. */
    fun register()
}
