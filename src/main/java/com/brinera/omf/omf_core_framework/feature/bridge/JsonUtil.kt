/*
 * Parses relay frames with the same JSON reader as the MCP server, so the bridge and the MCP
 * dispatcher see one representation: objects as Map, arrays as List, strings, numbers, booleans
 * and null.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import com.brinera.omf.omf_core_framework.feature.mcp.JsonReader

/** JSON parsing for the relay connection. */
object JsonUtil {

    /** Parses one JSON value; throws IllegalArgumentException on malformed text. */
    fun parse(text: String): Any? = JsonReader(text).parseValue()
}
