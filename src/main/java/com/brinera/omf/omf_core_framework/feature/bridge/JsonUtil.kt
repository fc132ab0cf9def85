/*
 * Parses relay frames with the same JSON reader as the MCP server, so the bridge and the MCP
 * dispatcher see one representation: objects as Map, arrays as List, strings, numbers, booleans
 * and null.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import com.brinera.omf.omf_core_framework.feature.mcp.MCPHttpServer

/** JSON parsing for the relay connection. */
object JsonUtil {

    /** Parses one JSON value (through [MCPHttpServer.parseJson]); throws IllegalArgumentException on malformed text. */
    fun parse(text: String): Any? = MCPHttpServer.parseJson(text)
}
