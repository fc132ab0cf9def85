/*
 * Names a plug-in action: the name shown in the host's menus (and used by the MCP "action"
 * category) and the menu category it is listed under. Read at run time from the action's class.
 */
package com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations

/**
 * The [actionName] of a plug-in action and the menu [category] holding it.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class MDAction(val actionName: String, val category: String)
