package com.brinera.omf.omf_core_framework.feature.mcp

/**
 * Extension point: exposes a category of tools to MCP clients.
 * Providers are registered in [McpCategoryRegistry].
 */
interface McpCategoryProvider {
    /** Category name; the registry keys it trimmed and lowercased. */
    val category: String

    /** Short human-readable description of what this category offers. */
    val description: String

    /** Returns the method catalog for this category. */
    fun list(): List<String>

    /** Invokes the method [name] with the given [args]. */
    fun call(name: String, args: Array<Any?>): Any?
}
