/*
 * Marks a plug-in action during which the plug-in's listeners (ListenerManager) are paused, so its many model changes do not each wake them.
 * Read at run time from the action's class by the plug-in framework.
 */
package com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations

/**
 * Marks a plug-in action during which the plug-in's listeners (ListenerManager) are paused, so its many model changes do not each wake them.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class DeactivateListener
