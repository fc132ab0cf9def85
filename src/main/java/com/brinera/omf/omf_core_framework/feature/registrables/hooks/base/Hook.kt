/*
 * The common type of the life-cycle hooks a feature hands to the plug-in (initLifeCycleHooks); the
 * plug-in runs each kind at its moment in the host's life.
 */
package com.brinera.omf.omf_core_framework.feature.registrables.hooks.base

/**
 * A life-cycle hook of a feature.
 */
interface Hook
