/*
 * The MCP protocol of MCPHttpServer as a client speaks it on 127.0.0.1:9851/mcp: initialize
 * (version echo), ping, tools/list, tools/call; notifications answered 202; batches; the JSON-RPC
 * errors -32700 / -32600 / -32601 and isError tool results; the REST routes (GET /mcp, GET
 * /mcp/{category}, POST /mcp/{category}/{name} with [args] or {"args":[...]}) and {"elementId":...}
 * arguments.
 */
package com.brinera.omf

import com.brinera.omf.omf_core_framework.feature.bridge.JsonUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Every test talks to the running host's MCP endpoint over HTTP; the host is started once for the
 * class through TestHost.ensure.
 */
class McpProtocolTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun host() {
            TestHost.ensure()
        }
    }

    private fun parse(text: String) = JsonUtil.parse(text)
    /**
     * Reads error.code from a JSON-RPC reply; the casts fail when the reply has no error object.
     */
    private fun error(reply: Any?) = ((reply as Map<*, *>)["error"] as Map<*, *>)["code"]

    @Test
    fun `a client initializes, pings, lists the tools and calls one`() {
        // A supported protocol version asked for in initialize is answered with that same version.
        val init = Mcp.rpc("initialize", mapOf("protocolVersion" to "2025-03-26"))["result"] as Map<*, *>
        assertEquals("2025-03-26", init["protocolVersion"])
        assertEquals("omf-mcp", (init["serverInfo"] as Map<*, *>)["name"])
        // ping answers with an empty result object.
        assertEquals(emptyMap<Any, Any>(), Mcp.rpc("ping")["result"])

        val tools = ((Mcp.rpc("tools/list")["result"] as Map<*, *>)["tools"] as List<*>).map { (it as Map<*, *>)["name"] }
        val categories = listOf("factory", "layout", "action", "undo", "redo", "simulation", "color", "project",
            "model", "create", "diagram", "browser", "sysml2", "ui", "profile")
        // omf_list must come first and no name may repeat; each category must have an omf_ tool
        // named after it.
        assertEquals("omf_list", tools.first())
        assertEquals(tools.distinct(), tools)
        assertTrue(tools.containsAll(categories.map { "omf_$it" }), tools.toString())

        // Calling omf_list for the browser category returns the method names as JSON text in a
        // single content item, with isError false.
        val listed = Mcp.rpc("tools/call", mapOf("name" to "omf_list", "arguments" to mapOf("category" to "browser")))
        val content = ((listed["result"] as Map<*, *>)["content"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("select", "selectByName", "getSelection"), parse(content["text"] as String))
        assertEquals(false, (listed["result"] as Map<*, *>)["isError"])
    }

    @Test
    fun `an unknown protocol version gets the default one`() {
        val init = Mcp.rpc("initialize", mapOf("protocolVersion" to "1999-01-01"))["result"] as Map<*, *>
        // An unsupported version is not refused; the server answers with its default version
        // instead.
        assertEquals("2024-11-05", init["protocolVersion"])
    }

    @Test
    fun `notifications get 202 and batches answer each request in order`() {
        // A message without an id is a notification, even when its method is ping, so it gets 202
        // and an empty body; a batch of notifications alone also gets 202.
        assertEquals(202 to "", Mcp.post("""{"jsonrpc":"2.0","method":"notifications/initialized"}"""))
        assertEquals(202 to "", Mcp.post("""{"jsonrpc":"2.0","method":"ping"}"""))
        assertEquals(202, Mcp.post("""[{"jsonrpc":"2.0","method":"notifications/initialized"}]""").first)

        // Four entries: a ping request, a notification, the bare number 7 and an unknown method.
        // The notification gets no reply, so three replies come back in order: the ping result,
        // -32600 for 7, and -32601 for resources/list with id "b" kept.
        val (status, body) = Mcp.post(
            """[{"jsonrpc":"2.0","id":1,"method":"ping"},{"jsonrpc":"2.0","method":"notifications/x"},7,""" +
                """{"jsonrpc":"2.0","id":"b","method":"resources/list"}]"""
        )
        assertEquals(200, status)
        val replies = parse(body) as List<*>
        assertEquals(3, replies.size)
        assertEquals(1, (replies[0] as Map<*, *>)["id"])
        assertEquals(-32600, error(replies[1]))
        assertEquals("b", (replies[2] as Map<*, *>)["id"])
        assertEquals(-32601, error(replies[2]))
    }

    @Test
    fun `malformed messages answer -32700 and -32600`() {
        // Truncated and empty bodies are not JSON (-32700); valid JSON that is no request object,
        // a wrong jsonrpc version or a missing method is an invalid request (-32600).
        assertEquals(-32700, error(parse(Mcp.post("{\"jsonrpc\":").second)))
        assertEquals(-32700, error(parse(Mcp.post("").second)))
        assertEquals(-32600, error(parse(Mcp.post("\"text\"").second)))
        assertEquals(-32600, error(parse(Mcp.post("""{"jsonrpc":"1.0","id":1,"method":"ping"}""").second)))
        assertEquals(-32600, error(parse(Mcp.post("""{"jsonrpc":"2.0","id":2}""").second)))
    }

    @Test
    fun `tool failures are isError results with the code's own message`() {
        // Tool failures come back as a normal result with isError true and the message in a single
        // text item, not as a JSON-RPC error.
        fun toolError(params: Any?): String {
            val result = Mcp.rpc("tools/call", params)["result"] as Map<*, *>
            assertEquals(true, result["isError"])
            return ((result["content"] as List<*>).single() as Map<*, *>)["text"] as String
        }
        assertEquals("Unknown tool: omf_nothing", toolError(mapOf("name" to "omf_nothing", "arguments" to emptyMap<String, Any>())))
        assertEquals("tools/call requires arguments object", toolError(mapOf("name" to "omf_model")))
        assertEquals("omf_list requires arguments.category", toolError(mapOf("name" to "omf_list", "arguments" to emptyMap<String, Any>())))
        assertEquals("arguments.args must be an array when provided",
            toolError(mapOf("name" to "omf_model", "arguments" to mapOf("name" to "getRoot", "args" to "x"))))
        assertEquals("Unknown model MCP operation: frob",
            toolError(mapOf("name" to "omf_model", "arguments" to mapOf("name" to "frob"))))
    }

    @Test
    fun `REST lists the catalogue and a category and calls with either body`() {
        // GET with no category returns every category's calls under "calls"; GET /undo lists only
        // undo, and an unknown category answers 400.
        val catalogue = parse(Mcp.get().second) as Map<*, *>
        assertTrue(((catalogue["calls"] as Map<*, *>)["project"] as List<*>).contains("createSysML"))
        assertEquals(listOf("undo"), (parse(Mcp.get("/undo").second) as Map<*, *>)["calls"])
        assertEquals(400, Mcp.get("/nothing").first)

        val name = "Rest" + System.nanoTime()
        // A bare JSON array body is the argument list; the reply wraps the call's result with ok
        // true.
        val created = parse(Mcp.post("""[{"name":"$name","async":false}]""", "/project/createSysML").second) as Map<*, *>
        assertEquals(true, created["ok"])
        val root = ((created["result"] as Map<*, *>)["root"] as Map<*, *>)["id"]
        // The other body form, {"args":[...]}, is accepted too, and {"elementId":...} is turned
        // into the element before the call.
        val (status, body) = Mcp.post("""{"args":[{"elementId":"$root"}]}""", "/model/getElementByID")
        assertEquals(200, status)
        assertEquals("Model", ((parse(body) as Map<*, *>)["result"] as Map<*, *>)["name"])

        // {"elementId":...} is resolved inside lists too, before the call: an unknown id fails it.
        val (badStatus, badBody) = Mcp.post("""[[{"elementId":"no-such-id"}]]""", "/model/getRoot")
        // An unresolvable element id inside a nested list fails the whole call with 400 and ok
        // false, before getRoot runs.
        assertEquals(400, badStatus)
        assertEquals(mapOf("ok" to false, "error" to "No element for id no-such-id"), parse(badBody))
        // A POST naming a category but no method answers 404.
        assertEquals(404, Mcp.post("[]", "/model").first)

        // Standard escapes in strings are decoded: \u00e9 is é, \f a form feed.
        val pkg = parse(Mcp.post("""[{"elementId":"$root"},"Caf\u00e9\f"]""", "/factory/SysMLFactory.createPackage").second)
        // The created package's humanName is its type followed by the decoded name.
        assertEquals("Package Caf\u00e9\u000C", ((pkg as Map<*, *>)["result"] as Map<*, *>)["humanName"])
    }

    @Test
    fun `a page from another site is refused, one from this machine is served`() {
        val ping = """{"jsonrpc":"2.0","id":1,"method":"ping"}"""
        // A request whose Origin is a foreign site, or the literal "null", is refused with 403; an
        // Origin on localhost is served whatever its port.
        assertEquals(403, Mcp.post(ping, origin = "http://example.com").first)
        assertEquals(403, Mcp.post("[]", "/model/getRoot", origin = "null").first)
        assertEquals(200, Mcp.post(ping, origin = "http://localhost:6274").first)
    }
}
