/*
 * MCP "simulation": run on a state machine made over MCP reaches the host's SimulationManager
 * (its static execute). The error paths of invokeSimulation: a non-machine (the simulation's own message,
 * as the server reports a failure's cause), a missing element, the Pasture calls answering "not
 * registered" once their arguments pass their checks, and an unknown operation.
 */
package com.brinera.omf

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SimulationTest {
    private fun id(element: Any?) = (element as Map<*, *>)["id"] as String

    private fun fails(name: String, vararg args: Any?): String =
        runCatching { Mcp.call("simulation", name, *args) }.exceptionOrNull()?.message ?: "no error"

    /** A new SysML project holding a block B; answers B's id. */
    private fun block(): String {
        TestHost.ensure()
        Mcp.call("project", "createSysML", mapOf("name" to "Sim" + System.nanoTime(), "async" to false))
        return id(Mcp.call("create", "Block", Mcp.ref(Mcp.obj("model", "getRoot")["id"]), "B"))
    }

    @Test
    fun `run on a state machine reaches the host simulation`() {
        val machine = id(Mcp.call("create", "StateMachine", Mcp.ref(block()), "Life"))
        val region = id(Mcp.call("create", "Region", Mcp.ref(machine), "R"))
        Mcp.call("create", "State", Mcp.ref(region), "Off")
        assertEquals(mapOf("invoked" to "execute", "result" to "com.nomagic.magicdraw.simulation.SimulationSession"),
            Mcp.obj("simulation", "run", Mcp.ref(machine)))
    }

    @Test
    fun `simulation errors - the simulation's own message, missing element, pasture not registered, unknown operation`() {
        val block = block()
        assertEquals("Block B is not a state machine", fails("run", Mcp.ref(block)))
        assertEquals("Simulation requires a state machine or behavior element id as first argument", fails(" RUN "))
        val notRegistered = "Pasture Sentinel simulation is not registered (enable Pasture Sentinel feature)"
        for (call in listOf("openPasture", "resetPasture", "closePasture")) assertEquals(notRegistered, fails(call))
        assertEquals(notRegistered, fails("playPasture", " moo ", block))
        assertEquals("playPasture signal and id must be non-empty strings", fails("playPasture", "moo", " "))
        assertEquals("playPasture requires id as second argument", fails("playPasture", "moo"))
        assertEquals("Unknown simulation operation: fly", fails("fly"))
    }
}
