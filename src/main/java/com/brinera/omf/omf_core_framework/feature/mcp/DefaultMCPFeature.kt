/*
 * Starts the MCP HTTP server on port 9851 when registered. It then registers Sysml2McpProvider,
 * UiMcpProvider and any providers found through ServiceLoader. Unregistering removes the same
 * categories by name and stops the server.
 */
package com.brinera.omf.omf_core_framework.feature.mcp

import com.brinera.omf.omf_core_framework.feature.mcp.ui.UiMcpProvider
import java.util.ServiceLoader

/**
 * Default MCP feature.
 */
class DefaultMCPFeature : MCPFeature(FEATURE_NAME) {

    override fun onRegistering() {
        MCPHttpServer.start(this, MCPHttpServer.DEFAULT_PORT)
        // Fournisseurs de base.
        McpCategoryRegistry.register(Sysml2McpProvider)
        McpCategoryRegistry.register(UiMcpProvider)
        // Catégories additionnelles fournies via ServiceLoader.
        contributedProviders.forEach(McpCategoryRegistry::register)
    }

    override fun onUnregistering() {
        McpCategoryRegistry.unregister(Sysml2McpProvider.category)
        McpCategoryRegistry.unregister(UiMcpProvider.category)
        // Reuses the lazily loaded list from registration, so exactly the contributed categories
        // that were added are removed.
        contributedProviders.forEach { McpCategoryRegistry.unregister(it.category) }
        MCPHttpServer.stop(this)
    }

    /** [ServiceLoader] résolu une fois, paresseusement, au premier usage. */
    private val contributedProviders: List<McpCategoryProvider> by lazy {
        // Loads with the provider interface's class loader, and toList fixes the result so
        // registration and unregistration see the same providers.
        ServiceLoader.load(
            McpCategoryProvider::class.java,
            McpCategoryProvider::class.java.classLoader
        ).toList()
    }

    companion object {
        const val FEATURE_NAME = "OMF MCP"
    }

}
