/*
 * Where the value of a feature option lives.
 */
package com.brinera.omf.omf_core_framework.feature.registrables.options.option

/**
 * The kind of store of an option's value.
 */
enum class OptionKind {
    /** The host's environment options, in the plug-in's group: one value for the whole installation, kept across starts. */
    Environment
}
