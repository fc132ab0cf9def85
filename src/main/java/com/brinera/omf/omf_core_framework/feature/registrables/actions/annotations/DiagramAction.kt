/*
 * Marks a plug-in action as an entry of the diagram context menu, under its @MDAction category; it runs with the diagram it was called on.
 * Read at run time from the action's class by the plug-in framework.
 */
package com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations

/**
 * Marks a plug-in action as an entry of the diagram context menu, under its @MDAction category; it runs with the diagram it was called on.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class DiagramAction
