/*
 * An option kept in the host's environment options: its property is added to the plug-in's
 * environment options group, where the host loads the saved value, shows it in the options dialog
 * and saves it.
 */
package com.brinera.omf.omf_core_framework.feature.registrables.options.option

import com.nomagic.magicdraw.core.options.AbstractPropertyOptionsGroup
import com.nomagic.magicdraw.properties.Property

/**
 * An option whose [property] belongs to [envGroup] under the label [group] (the feature's section
 * of the options); [kind] says where its value lives.
 */
class OptionImpl(
    /** The host property holding the option's id and value. */
    private val property: Property,
    /** The label of the section of options this option belongs to. */
    val group: String,
    /** The plug-in's environment options group that holds the property. */
    private val envGroup: AbstractPropertyOptionsGroup,
    private val kind: OptionKind
) : Option {

    /**
     * Adds the property to the environment options group unless a property with its id is
     * already there (a second registration of the same feature keeps the first one and its value).
     */
    override fun register() {
        when (kind) {
            OptionKind.Environment -> {
                if (envGroup.getProperty(property.getID()) == null) {
                    envGroup.addProperty(property)
                }
            }
        }
    }
}
