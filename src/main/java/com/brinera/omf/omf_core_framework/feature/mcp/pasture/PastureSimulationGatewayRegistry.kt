/*
 * Holds the Pasture Sentinel simulation gateway registered by the feature that provides it; MCP
 * asks it for the gateway and answers "not registered" when there is none.
 */
package com.brinera.omf.omf_core_framework.feature.mcp.pasture

/**
 * The registered [PastureSimulationGateway], if any.
 */
object PastureSimulationGatewayRegistry {

    @Volatile
    private var gateway: PastureSimulationGateway? = null

    /** The registered gateway, or null when no feature registered one. */
    fun get(): PastureSimulationGateway? = gateway

    /** Registers [gateway] in place of any earlier one. */
    fun register(gateway: PastureSimulationGateway) {
        this.gateway = gateway
    }

    /** Removes [gateway] if it is the registered one. */
    fun unregister(gateway: PastureSimulationGateway) {
        if (this.gateway === gateway) this.gateway = null
    }
}
