/*
 * Where MCP asks for the Pasture Sentinel simulation gateway. The gateway belongs to a feature
 * this code base does not hold, so there is none, and MCP answers "not registered".
 */
package com.brinera.omf.omf_core_framework.feature.mcp.pasture

/**
 * The Pasture Sentinel simulation gateway, if any.
 */
object PastureSimulationGatewayRegistry {

    /** The gateway; null, as no feature of this code base provides one. */
    fun get(): PastureSimulationGateway? = null
}
