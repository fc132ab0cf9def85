/*
 * A life-cycle hook run once, after the host has started (all plug-ins initialised, the feature's
 * options registered).
 */
package com.brinera.omf.omf_core_framework.feature.registrables.hooks.magicdraw

import com.brinera.omf.omf_core_framework.feature.registrables.hooks.base.Hook

/**
 * Hook run once when the host reports that it has started.
 */
abstract class AOnMagicDrawStartHook : Hook {

    /** Runs once, after the host has started. */
    abstract fun onMagicDrawStart()
}
