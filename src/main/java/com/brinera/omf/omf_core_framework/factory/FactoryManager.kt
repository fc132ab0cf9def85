/*
 * The registry of the plug-in's model element factories, whose public methods the MCP "factory"
 * category lists and calls.
 */
package com.brinera.omf.omf_core_framework.factory

/**
 * The plug-in's element factories.
 */
object FactoryManager {

    /** Every registered factory, in lookup order. */
    val factories: List<AMagicDrawFactory> = listOf(SysMLFactory.getInstance())
}
