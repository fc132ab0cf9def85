/*
 * The common type of the user-interface actions a feature hands to the plug-in
 * (initFeatureActions); the plug-in puts them in the host's menus.
 */
package com.brinera.omf.omf_core_framework.feature.registrables.actions

/**
 * A user-interface action of a feature.
 */
interface UIAction
