/*
 * Start: the stand-in host loads the plug-in from plugin.xml; init() registers the six features and the
 * Webapp Relay menu; the MCP server answers; closing unregisters all and stops the server.
 */
package com.brinera.omf

import com.brinera.omf.omf_core_framework.OMFPlugin
import com.nomagic.magicdraw.actions.ActionsConfiguratorsManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.ConnectException

class StartTest {
    @Test
    fun `start registers the features and the server, close stops it`() {
        // ensure answers the shared host and starts it if needed.
        val host = TestHost.ensure()
        val plugin = host.plugin as OMFPlugin
        assertEquals(6, plugin.features.size)
        // single fails if the Webapp Relay menu is missing or appears twice.
        val relayMenu = ActionsConfiguratorsManager.getInstance().mainMenuActions().getCategories().single { it.getName() == "Webapp Relay" }
        assertEquals(listOf("Relay pairing code", "Relay network check"), relayMenu.getActions().map { it.getName() })
        // window may be null, and the menu bar is checked only when a window exists.
        host.window?.let { window ->
            val bar = window.jMenuBar
            assertTrue((0 until bar.menuCount).any { bar.getMenu(it).text == "Webapp Relay" })
        }

        val init = Mcp.rpc("initialize", mapOf("protocolVersion" to "2025-03-26"))
        // The server echoes the requested protocol version.
        assertEquals("2025-03-26", (init["result"] as Map<*, *>)["protocolVersion"])
        val tools = ((Mcp.rpc("tools/list")["result"] as Map<*, *>)["tools"] as List<*>).map { (it as Map<*, *>)["name"] }
        assertTrue(tools.containsAll(listOf("omf_list", "omf_profile", "omf_ui", "omf_sysml2", "omf_model")), tools.toString())

        // Nothing listens on port 9851 once the host stops, so the GET cannot connect. Later
        // ensure calls start a new host.
        TestHost.stop()
        assertThrows(ConnectException::class.java) { Mcp.get() }
    }
}
