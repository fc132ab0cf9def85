/*
 * Test support: starts the plug-in once in the stand-in host (StandInHost, as a user starts it) with
 * the host's files in a temporary folder, and speaks JSON-RPC to its MCP server on 127.0.0.1:9851
 * as an MCP client does.
 */
package com.brinera.omf

import com.brinera.omf.omf_core_framework.feature.bridge.JsonUtil
import com.brinera.omf.omf_core_framework.feature.mcp.MCPHttpServer
import standin.StandInHost
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path

/** The one host shared by the tests; [stop] lets the start test close it, [ensure] brings it back. */
object TestHost {
    /** The host's home folder (environment options, pairing code, saved projects). */
    val home: Path = Files.createTempDirectory("omf-host").also { System.setProperty("standin.home", it.toString()) }

    private var host: StandInHost? = null

    /** The running host, started when none runs. */
    @Synchronized
    fun ensure(): StandInHost = host?.takeUnless { it.isStopped } ?: StandInHost.start(emptyArray()).also { host = it }

    /** Stops the running host, if any. */
    @Synchronized
    fun stop() {
        host?.stop()
        host = null
    }
}

/** An MCP client of the running plug-in. */
object Mcp {
    const val URL = "http://127.0.0.1:9851/mcp"
    private val http: HttpClient = HttpClient.newHttpClient()
    private var nextId = 1

    /** POSTs [body] to [path] under /mcp, as a page of [origin] when given; returns the status and the body. */
    fun post(body: String, path: String = "", origin: String? = null): Pair<Int, String> {
        val request = HttpRequest.newBuilder(URI.create(URL + path))
            .header("Content-Type", "application/json")
            .apply { if (origin != null) header("Origin", origin) }
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to response.body()
    }

    /** GETs [path] under /mcp. */
    fun get(path: String = ""): Pair<Int, String> {
        val response = http.send(HttpRequest.newBuilder(URI.create(URL + path)).GET().build(), HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to response.body()
    }

    /** One JSON-RPC request; returns the parsed reply. */
    fun rpc(method: String, params: Any? = null): Map<*, *> {
        val message = linkedMapOf<String, Any?>("jsonrpc" to "2.0", "id" to nextId++, "method" to method)
        if (params != null) message["params"] = params
        return JsonUtil.parse(post(MCPHttpServer.toJson(message)).second) as Map<*, *>
    }

    /** tools/call of `omf_<category>` with [name] and [args]; returns the result, or throws [McpError]. */
    fun call(category: String, name: String, vararg args: Any?): Any? {
        val reply = rpc("tools/call", mapOf("name" to "omf_$category", "arguments" to mapOf("name" to name, "args" to args.toList())))
        val result = reply["result"] as? Map<*, *> ?: throw McpError("no result: $reply")
        val text = ((result["content"] as List<*>).first() as Map<*, *>)["text"] as String
        if (result["isError"] == true) throw McpError(text)
        return JsonUtil.parse(text)
    }

    /** [call] whose result is an object. */
    fun obj(category: String, name: String, vararg args: Any?): Map<*, *> = call(category, name, *args) as Map<*, *>

    /** An element reference argument. */
    fun ref(id: Any?): Map<String, Any?> = mapOf("elementId" to id)
}

/** The error text of an `isError` tool result. */
class McpError(message: String) : RuntimeException(message)
