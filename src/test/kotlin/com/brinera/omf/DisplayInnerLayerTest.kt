/*
 * Display Inner Layer, run from the stand-in host's diagram context menu (as the plug-in's
 * configurator fills it) and through the MCP `action` category: the selected part's type's parts
 * and ports are shown inside the part's symbol, with their connectors; the menu entry is disabled,
 * and the MCP call answers the code's error, for a selection that is no part.
 */
package com.brinera.omf

import com.brinera.omf.Mcp.ref
import com.brinera.omf.omf_public_features.display.actions.DisplayInnerLayer
import com.nomagic.magicdraw.actions.ActionsConfiguratorsManager
import com.nomagic.magicdraw.uml.symbols.shapes.PartView
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DisplayInnerLayerTest {
    private val menuId = DisplayInnerLayer::class.java.name + "#diagram"

    /** A presented IBD of System with engine: Engine (which owns piston: Piston with port rod). */
    private fun presented(name: String): Pair<DiagramModel, String> {
        val m = DiagramModel(name)
        val d = m.diagram("SysML Internal Block Diagram", "System", "Inside")
        Mcp.call("diagram", "present", ref(d))
        return m to d
    }

    private fun assertInnerLayer(m: DiagramModel, d: String) {
        val engine = m.symbolsOf(d, "engine").single()
        val piston = m.symbolsOf(d, "piston").single()
        assertTrue(piston is PartView && piston.parent === engine, "piston inside engine")
        assertTrue(engine.bounds.contains(piston.bounds), "engine grown to hold piston")
        assertTrue(m.symbolsOf(d, "rod").single().parent === piston)
        assertFalse(engine.bounds.intersects(m.symbolsOf(d, "wheel").single().bounds), "hosts laid out again")
    }

    @Test
    fun `Display Inner Layer from the diagram context menu`() {
        val (m, d) = presented("inner-menu")
        val dpe = m.pe(d)
        val engine = m.symbolsOf(d, "engine").single()
        val menus = ActionsConfiguratorsManager.getInstance()
        val onPort = menus.diagramContextActions(dpe, m.symbolsOf(d, "shaft")).getActionFor(menuId)!!
        onPort.updateState()
        assertFalse(onPort.isEnabled, "a port is no part")

        val action = menus.diagramContextActions(dpe, listOf(engine)).getActionFor(menuId)!!
        assertEquals("Display Inner Layer", action.getName())
        action.updateState()
        assertTrue(action.isEnabled)
        action.actionPerformed(null)
        assertInnerLayer(m, d)
    }

    @Test
    fun `Display Inner Layer through the MCP action category, and its error for no part`() {
        val (m, d) = presented("inner-mcp")
        assertTrue(Mcp.get("/action").second.contains("Display Inner Layer"))
        Mcp.call("action", "Display Inner Layer", ref(m.ids["engine"]))
        assertInnerLayer(m, d)
        val error = assertThrows(McpError::class.java) { Mcp.call("action", "Display Inner Layer", ref(m.ids["System"])) }
        assertTrue(error.message!!.contains("Display Inner Layer is not available"), error.message)
    }
}
