/*
 * Runs a loopback-only HTTP server that exposes the calls of an MCPFeature, grouped by category,
 * in two styles: plain REST paths and MCP JSON-RPC on POST /mcp. start binds the socket and
 * records the owning feature, and only that same feature can later stop the server. Every request
 * goes through handle, which checks the Origin header and then routes by HTTP method and path.
 * Calls from both styles, and from the in-process callTool, follow one path: resolveArgs turns
 * element references into elements, dispatchCall runs the call on the Swing event thread, describe
 * flattens the result, and json writes the reply. The server, owner and executor fields are shared
 * state that start and stop change under synchronized(this).
 */
package com.brinera.omf.omf_core_framework.feature.mcp

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.brinera.omf.omf_core_framework.errormanagement2.logging.SysoutColorPrinter
import com.brinera.omf.omf_core_framework.utils.OMFUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.swing.SwingUtilities

object MCPHttpServer {
    /**
     * Used when start is given no port, and by catalogJson as the port in the reported base URL
     * once the server is gone.
     */
    const val DEFAULT_PORT = 9851
    const val SERVER_NAME = "omf-mcp"
    /**
     * initializeResult replies with the ALT constant only when the client asks for exactly that
     * version; any other or missing version gets this default.
     */
    const val PROTOCOL_VERSION_DEFAULT = "2024-11-05"
    const val PROTOCOL_VERSION_ALT = "2025-03-26"

    /** Built-in categories; extras come from [McpCategoryRegistry]. */
    private val builtInCategories = listOf(
        "factory", "layout", "action", "undo", "redo", "simulation",
        "color", "project", "model", "create", "diagram", "browser"
    )

    /**
     * Computed again on every read, so a category registered later in McpCategoryRegistry shows up
     * in tools/list and the catalog without a restart; built-ins come first and registry
     * duplicates are dropped, e.g. registry ["model", "extra"] adds only "extra".
     */
    private val categories: List<String>
        get() = builtInCategories + McpCategoryRegistry.categories().filter {
            it !in builtInCategories
        }
    /**
     * Also starts with "omf_", but callTool tests for it before categoryFromToolName, so it never
     * resolves to a category named "list".
     */
    private const val TOOL_LIST = "omf_list"

    /**
     * These three are set together by start and cleared together by stop, both under the object
     * lock.
     */
    private var server: HttpServer? = null
    /**
     * The feature that started the server; stop compares against it, and the in-process callTool
     * dispatches to it.
     */
    private var owner: MCPFeature? = null
    private var httpExecutor: ExecutorService? = null

    @JvmStatic
    fun start(feature: MCPFeature, port: Int = DEFAULT_PORT) {
        synchronized(this) {
            // A second start while a server runs only logs, so its port and feature are ignored
            // and the first feature stays the owner.
            if (server == null) {
                val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
                // Contexts match by path prefix, so /mcp and everything below it reaches handle
                // with the feature passed to this start.
                s.createContext("/mcp") { exchange -> handle(feature, exchange) }
                // Requests are served on a cached pool of daemon threads.
                val executor = Executors.newCachedThreadPool { runnable ->
                    Thread(runnable, "omf-mcp-http").apply { isDaemon = true }
                }
                // HttpServer needs its executor before start(); the pool reference is kept so stop
                // can shut it down.
                s.executor = executor
                httpExecutor = executor
                s.start()
                // The fields are assigned only after bind and start succeed, so a failed start
                // leaves server null and a later start can try again.
                server = s
                owner = feature
                SysoutColorPrinter.status("[MCP] HTTP server on http://127.0.0.1:$port/mcp")
            } else {
                SysoutColorPrinter.status("[MCP] HTTP server already listening, skip bind on $port")
            }
        }
    }

    @JvmStatic
    fun stop(feature: MCPFeature) {
        synchronized(this) {
            // Identity check: a stop from any other MCPFeature instance does nothing, even while a
            // server runs.
            if (owner === feature) {
                // stop(0) waits for no running exchange, and shutdownNow then tries to end pool
                // threads by interrupting them.
                server?.stop(0)
                httpExecutor?.shutdownNow()
                httpExecutor = null
                server = null
                owner = null
                SysoutColorPrinter.status("[MCP] HTTP server stopped")
            }
        }
    }

    /**
     * In-process dispatch; returns the same ok/result/error map as the HTTP handler.
     */
    @JvmStatic
    fun callTool(category: String, name: String, rawArgs: List<Any?>): Map<String, Any?> {
        // Only reading owner takes the lock; the call itself runs outside it, so a slow call does
        // not block start or stop. With no running server the caller gets an error map instead of
        // an exception.
        val feature = synchronized(this) { owner }
            ?: return mapOf("ok" to false, "error" to "mcp-unavailable")
        return runCall(feature, category, name, rawArgs)
    }

    /** In-process JSON helpers. Same reader/writer the HTTP handlers use. */
    internal fun parseJson(text: String): Any? = JsonReader(text).parseValue()

    /**
     * Exposes the same writer the HTTP replies use.
     */
    internal fun toJson(value: Any?): String = json(value)

    private fun runCall(
        feature: MCPFeature,
        category: String,
        name: String,
        rawArgs: List<Any?>
    ): Map<String, Any?> {
        // Any failure, including an unknown element id from resolveArgs, becomes an ok=false map
        // instead of an exception.
        return try {
            val resolved = resolveArgs(rawArgs)
            val result = dispatchCall(feature, category, name, resolved)
            mapOf("ok" to true, "result" to describe(result))
        } catch (e: Exception) {
            // An exception with a cause is reported by its cause's message, one level deep,
            // falling back to the class's simple name when the message is null.
            val cause = e.cause ?: e
            mapOf("ok" to false, "error" to (cause.message ?: cause.javaClass.simpleName))
        }
    }

    private fun handle(feature: MCPFeature, exchange: HttpExchange) {
        try {
            // Normalises the path: "/mcp" and "/mcp/" give "", and "/mcp/model/getRoot/" gives
            // "model/getRoot".
            val path = exchange.requestURI.path.removePrefix("/mcp").trim('/')
            val method = exchange.requestMethod.uppercase()
            // Clients that send no Origin header, such as scripts, skip the origin check; only
            // browser pages from other hosts are refused.
            val origin = exchange.requestHeaders.getFirst("Origin")
            when {
                // A browser names the page's origin; a page from another site must not drive the model.
                origin != null && !isLocalOrigin(origin) ->
                    respond(exchange, 403, json(mapOf("ok" to false, "error" to "Origin not allowed: $origin")))
                // A CORS preflight gets 204 with headers and no body (length -1) and is never
                // routed to a call.
                method == "OPTIONS" -> {
                    applyCors(exchange)
                    exchange.sendResponseHeaders(204, -1)
                }
                // Order of branches: an empty path means JSON-RPC for POST and the full catalog
                // for GET, one segment with GET lists that category, and two or more segments with
                // POST make a call.
                path.isEmpty() && method == "POST" -> handleJsonRpc(feature, exchange)
                path.isEmpty() && method == "GET" -> respond(exchange, 200, catalogJson(feature))
                // For example GET /mcp/model returns {"category":"model","calls":[...]}; list runs
                // here on the HTTP thread, and if it throws, the catch below answers 400.
                !path.contains('/') && method == "GET" -> {
                    respond(exchange, 200, json(mapOf("category" to path, "calls" to feature.list(path))))
                }
                method == "POST" && path.contains('/') -> {
                    // Split at the first slash only, so "model/a/b" gives category "model" and
                    // name "a/b"; URLDecoder also turns '+' into a space.
                    val cut = path.indexOf('/')
                    val category = path.substring(0, cut)
                    val name = URLDecoder.decode(path.substring(cut + 1), StandardCharsets.UTF_8)
                    // The whole body is read; parseArgs accepts a JSON array or an object with an
                    // "args" array.
                    val body = String(exchange.requestBody.readBytes(), StandardCharsets.UTF_8)
                    val reply = runCall(feature, category, name, parseArgs(body))
                    // A failed call still returns its error map as the body, only with status 400.
                    respond(exchange, if (reply["ok"] == true) 200 else 400, json(reply))
                }
                else -> respond(
                    exchange,
                    404,
                    json(mapOf(
                        "ok" to false,
                        "error" to "Use GET /mcp, GET /mcp/{category}, POST /mcp/{category}/{name}, or POST /mcp (JSON-RPC MCP)"
                    ))
                )
            }
        } catch (e: Exception) {
            // Anything thrown while routing, such as a parse error in the body, becomes a 400 JSON
            // reply in the same error form as runCall.
            val cause = e.cause ?: e
            respond(exchange, 400, json(mapOf("ok" to false, "error" to (cause.message ?: cause.javaClass.simpleName))))
        } finally {
            // Closing in finally ends the exchange on every path, including the bodiless 202 and
            // 204 replies.
            exchange.close()
        }
    }

    private fun handleJsonRpc(feature: MCPFeature, exchange: HttpExchange) {
        // JSON-RPC errors go out as HTTP 200 with an error object in the body; only replies that
        // would be empty use 202.
        val bodyText = String(exchange.requestBody.readBytes(), StandardCharsets.UTF_8).trim()
        if (bodyText.isEmpty()) {
            // -32700 is the JSON-RPC parse error code; id is null because no request id could be
            // read.
            respondJsonRpc(exchange, jsonRpcError(null, -32700, "Parse error: empty body"))
            return
        }
        val parsed = try {
            JsonReader(bodyText).parseValue()
        } catch (e: Exception) {
            respondJsonRpc(exchange, jsonRpcError(null, -32700, "Parse error: ${e.message}"))
            return
        }
        // A single object gets one reply, an array is a batch, and any other JSON value (number,
        // string, null) is an invalid request.
        when (parsed) {
            is Map<*, *> -> dispatchJsonRpcMessage(feature, exchange, parsed)
            is List<*> -> {
                val responses = mutableListOf<Map<String, Any?>>()
                for (item in parsed) {
                    if (item !is Map<*, *>) {
                        // A non-object item adds an error entry and the rest of the batch is still
                        // processed.
                        responses.add(jsonRpcErrorMap(null, -32600, "Invalid Request: batch item must be an object"))
                        continue
                    }
                    processJsonRpcMessage(feature, item)?.let { responses.add(it) }
                }
                // A batch of only notifications gets 202 with no body; an empty array [] also ends
                // here.
                if (responses.isEmpty()) {
                    respondAccepted(exchange)
                } else {
                    respondJsonRpc(exchange, json(responses))
                }
            }
            else -> respondJsonRpc(exchange, jsonRpcError(null, -32600, "Invalid Request"))
        }
    }

    private fun dispatchJsonRpcMessage(
        feature: MCPFeature,
        exchange: HttpExchange,
        message: Map<*, *>
    ) {
        // A null response means the message was a notification.
        val response = processJsonRpcMessage(feature, message)
        if (response == null) {
            respondAccepted(exchange)
        } else {
            respondJsonRpc(exchange, json(response))
        }
    }

    /**
     * Handle one JSON-RPC message. Returns null for notifications (no reply).
     */
    private fun processJsonRpcMessage(
        feature: MCPFeature,
        message: Map<*, *>
    ): Map<String, Any?>? {
        // Checked before the id, so even a message without an id gets a reply here, e.g.
        // {"method":"ping"} returns -32600 with id null.
        if (message["jsonrpc"] != "2.0") {
            return jsonRpcErrorMap(message["id"], -32600, "Invalid Request: jsonrpc must be \"2.0\"")
        }
        val methodName = (message["method"] as? String)?.takeIf { it.isNotBlank() }
            ?: return jsonRpcErrorMap(message["id"], -32600, "Invalid Request: method required")
        val id = message["id"]
        // An explicit "id": null still counts as a request, because only the presence of the key
        // is tested; any method under "notifications/" gets no reply even when it carries an id.
        val isNotification = !message.containsKey("id") || methodName.startsWith("notifications/")

        if (isNotification) {
            // Notifications get no reply.
            return null
        }

        return try {
            // "tools/call" resolves by argument types to the private callTool(feature, params),
            // not the public in-process overload; tool failures come back as results with
            // isError=true, not as JSON-RPC errors.
            when (methodName) {
                "initialize" -> jsonRpcResult(id, initializeResult(message["params"]))
                "ping" -> jsonRpcResult(id, emptyMap<String, Any?>())
                "tools/list" -> jsonRpcResult(id, mapOf("tools" to buildTools(feature)))
                "tools/call" -> jsonRpcResult(id, callTool(feature, message["params"]))
                else -> jsonRpcErrorMap(id, -32601, "Method not found: $methodName")
            }
        } catch (e: Exception) {
            // -32603 (internal error) covers exceptions that escape the handlers above, with the
            // message taken one cause deep.
            val cause = e.cause ?: e
            jsonRpcErrorMap(id, -32603, cause.message ?: cause.javaClass.simpleName)
        }
    }

    private fun initializeResult(params: Any?): Map<String, Any?> {
        // params that are not a map, or a protocolVersion that is not a string, fall back to the
        // default version.
        val clientVersion = (params as? Map<*, *>)?.get("protocolVersion") as? String
        val version = when (clientVersion) {
            PROTOCOL_VERSION_ALT -> PROTOCOL_VERSION_ALT
            else -> PROTOCOL_VERSION_DEFAULT
        }
        // linkedMapOf keeps insertion order, and writeJson walks entries in order, so keys appear
        // in the JSON in the order written.
        return linkedMapOf(
            "protocolVersion" to version,
            "capabilities" to mapOf("tools" to mapOf("listChanged" to false)),
            "serverInfo" to mapOf("name" to SERVER_NAME, "version" to "1.0.0")
        )
    }

    /**
     * omf_list always comes first, then one omf_<category> tool per category as computed on this
     * call.
     */
    private fun buildTools(feature: MCPFeature): List<Map<String, Any?>> {
        val tools = mutableListOf<Map<String, Any?>>()
        tools.add(buildListTool())
        for (category in categories) {
            tools.add(buildCategoryTool(feature, category))
        }
        return tools
    }

    private fun buildListTool(): Map<String, Any?> = linkedMapOf(
        "name" to TOOL_LIST,
        "description" to
            "List callable method names for an OMF MCP category. " +
            "Categories: ${categories.joinToString(", ")}.",
        "inputSchema" to linkedMapOf(
            "type" to "object",
            "properties" to linkedMapOf(
                "category" to linkedMapOf(
                    "type" to "string",
                    "description" to "Category id (factory, model, project, ...)"
                )
            ),
            "required" to listOf("category")
        )
    )

    private fun buildCategoryTool(feature: MCPFeature, category: String): Map<String, Any?> {
        // A category whose list throws is still offered as a tool; its examples then read "none".
        val names = runCatching { feature.list(category) }.getOrElse { emptyList() }
        // Only the first three names go into the description, e.g. ["a","b","c","d"] gives "a, b,
        // c".
        val samples = names.take(3)
        val examples = if (samples.isEmpty()) "none" else samples.joinToString(", ")
        val categoryNotes = categoryToolDescriptionExtra(category)
        // The category notes are appended with a leading space only when they are not blank.
        return linkedMapOf(
            "name" to categoryToolName(category),
            "description" to
                "OMF MagicDraw category '$category'. " +
                "Pass method name in arguments.name (examples: $examples). " +
                "Use $TOOL_LIST to list all names. " +
                "Element refs in args: {\"elementId\":\"...\"}, including inside lists." +
                if (categoryNotes.isBlank()) "" else " $categoryNotes",
            "inputSchema" to categoryCallInputSchema()
        )
    }

    /**
     * Built-in categories named here get fixed text; every other category, built-in ones included,
     * takes its registry description, or an empty string when it has none.
     */
    private fun categoryToolDescriptionExtra(category: String): String = when (category) {
        "simulation" ->
            "run(elementId) starts Magic Model Analyst on a state machine or behavior (simulateAsync)."
        "project" ->
            "createSysML(name) saves {name}.mdzip in the File > Save directory (recent directory, not the user-home folder). " +
            "Default async:true returns status accepted immediately. getAsyncStatus becomes ready=true as soon as the project is open (save may still finish). " +
            "Pass {\"async\":false} to block until complete. create/open behave the same. " +
            "A second createSysML for an already open name returns that project."
        "color" ->
            "setElementFillColor(diagramId, elementId | [elementIds], \"#rrggbb\" or RGB int) colors every symbol of these model elements on that diagram (setElementLineColor for the line); setFillColor / setLineColor take a presentation element id."
        "model" ->
            "Start from getRoot or project.getCurrent root, then vertical / getElementsByName / set. assignStereotypeIcon(stereotypeId, absoluteIconPath) sets the stereotype Icon attribute (UML Image on the stereotype, not diagram customization)."
        "browser" ->
            "select(elementId) and selectByName({name,type,path?}) set containment-tree selection. getSelection() returns elements currently selected in the containment tree."
        "diagram" ->
            "create(type, owner elementId, name?) opens the diagram. " +
            "present(diagramId) shows parts, ports and relations, then auto-layouts the diagram. " +
            "presentAll() does that for every diagram in the open project. " +
            "Call present as soon as the diagram and its elements exist. " +
            "layout(diagramId?) re-layouts a diagram (default: active one) without adding symbols; state machines with composite states are laid out region by region, then fitted, then top level. " +
            "exportImage(diagramId, absolutePath.png|.svg) writes the diagram picture to check a layout. " +
            "getSelection() returns symbols selected on the active diagram (presentations + model elements). " +
            "select(elementId | [elementIds], {diagram?}) or select(diagramId, elements) selects their symbols (default: active diagram) and scrolls to them. " +
            "highlight(same args, {color:\"#ffb000\", blinks:3, intervalMs:180, durationMs:5000, fadeMs:1500, keep:false, select:true}) also paints an amber frame over them that blinks, stays lit, then fades out after durationMs (keep:true = no fade; view only, nothing in the model); clearHighlight(diagramId?) removes it."
        else -> McpCategoryRegistry.get(category)?.description.orEmpty()
    }

    /**
     * A new map is built for each tool; the empty "items" schema accepts elements of any type.
     */
    private fun categoryCallInputSchema(): Map<String, Any?> = linkedMapOf(
        "type" to "object",
        "properties" to linkedMapOf(
            "name" to linkedMapOf(
                "type" to "string",
                "description" to "Method name within the category (e.g. SysMLFactory.createPackage, getCurrent)"
            ),
            "args" to linkedMapOf(
                "type" to "array",
                "items" to emptyMap<String, Any?>(),
                "description" to "Optional positional arguments"
            )
        ),
        "required" to listOf("name")
    )

    private fun categoryToolName(category: String): String = "omf_$category"

    /**
     * For example "omf_model" gives "model"; "omf_foo" gives null unless "foo" is registered, and
     * a name without the prefix gives null.
     */
    private fun categoryFromToolName(toolName: String): String? {
        if (!toolName.startsWith("omf_")) return null
        val category = toolName.removePrefix("omf_")
        return category.takeIf { it in categories }
    }

    /**
     * Malformed params produce an isError tool result, so the JSON-RPC reply is still a normal
     * "result".
     */
    private fun callTool(feature: MCPFeature, params: Any?): Map<String, Any?> {
        val paramsMap = params as? Map<*, *>
            ?: return toolErrorResult("tools/call requires params object with name and arguments")
        val toolName = paramsMap["name"] as? String
            ?: return toolErrorResult("tools/call requires params.name")
        val arguments = paramsMap["arguments"] as? Map<*, *>
            ?: return toolErrorResult("tools/call requires arguments object")

        // The return in the else branch exits callTool directly with the unknown-tool result.
        return try {
            when {
                toolName == TOOL_LIST -> callListTool(feature, arguments)
                else -> {
                    val category = categoryFromToolName(toolName)
                        ?: return toolErrorResult("Unknown tool: $toolName")
                    callCategoryTool(feature, category, arguments)
                }
            }
        } catch (e: Exception) {
            // Failures from resolveArgs, list or the dispatched call end up as isError text,
            // unwrapped one cause deep.
            val cause = e.cause ?: e
            toolErrorResult(cause.message ?: cause.javaClass.simpleName)
        }
    }

    private fun callListTool(feature: MCPFeature, arguments: Map<*, *>): Map<String, Any?> {
        val category = arguments["category"] as? String
            ?: return toolErrorResult("$TOOL_LIST requires arguments.category")
        // Listed on the Swing event thread.
        val names = onMagicDrawThread { feature.list(category) }
        // The names pass through describe and are encoded as JSON text in the tool content.
        return toolSuccessResult(describe(names))
    }

    private fun callCategoryTool(
        feature: MCPFeature,
        category: String,
        arguments: Map<*, *>
    ): Map<String, Any?> {
        val methodName = arguments["name"] as? String
            ?: return toolErrorResult("${categoryToolName(category)} requires arguments.name")
        // A missing args means no arguments; any non-array value is refused before anything runs.
        val rawArgs = when (val a = arguments["args"]) {
            is List<*> -> a
            null -> emptyList<Any?>()
            else -> return toolErrorResult("arguments.args must be an array when provided")
        }
        val resolved = resolveArgs(rawArgs)
        // The same resolve, dispatch and describe steps as runCall, so the REST and JSON-RPC calls
        // behave the same.
        val result = dispatchCall(feature, category, methodName, resolved)
        return toolSuccessResult(describe(result))
    }

    /**
     * The payload is JSON-encoded into the text field, so the client gets a JSON string inside a
     * text content item.
     */
    private fun toolSuccessResult(payload: Any?): Map<String, Any?> = linkedMapOf(
        "content" to listOf(
            linkedMapOf(
                "type" to "text",
                "text" to json(payload)
            )
        ),
        "isError" to false
    )

    /**
     * The message is placed as plain text, not JSON-encoded like the success payload.
     */
    private fun toolErrorResult(message: String): Map<String, Any?> = linkedMapOf(
        "content" to listOf(
            linkedMapOf(
                "type" to "text",
                "text" to message
            )
        ),
        "isError" to true
    )

    /**
     * The id is echoed as received, which may be a number, a string or null.
     */
    private fun jsonRpcResult(id: Any?, result: Any?): Map<String, Any?> =
        linkedMapOf("jsonrpc" to "2.0", "id" to id, "result" to result)

    private fun jsonRpcErrorMap(id: Any?, code: Int, message: String): Map<String, Any?> =
        linkedMapOf(
            "jsonrpc" to "2.0",
            "id" to id,
            "error" to linkedMapOf("code" to code, "message" to message)
        )

    private fun jsonRpcError(id: Any?, code: Int, message: String): String =
        json(jsonRpcErrorMap(id, code, message))

    /**
     * A category whose list throws appears with an empty list instead of failing the whole
     * catalog.
     */
    private fun catalogJson(feature: MCPFeature): String {
        val calls = LinkedHashMap<String, Any?>()
        for (category in categories) {
            calls[category] = runCatching { feature.list(category) }.getOrDefault(emptyList<String>())
        }
        // The base URL shows the port actually bound; server is read without the lock, so after a
        // stop it falls back to DEFAULT_PORT.
        return json(mapOf("ok" to true, "base" to "http://127.0.0.1:${server?.address?.port ?: DEFAULT_PORT}/mcp", "calls" to calls))
    }

    /**
     * Returned as an array so dispatchCall can spread it into feature.call's vararg.
     */
    private fun resolveArgs(raw: List<Any?>): Array<Any?> = raw.map { resolveArg(it) }.toTypedArray()

    /**
     * {"elementId":"X"} on its own becomes the element; {"elementId":"X","diagram":"Y"} stays a
     * map. Lists are resolved recursively, but values inside maps are not. An unknown id, or no
     * open project, throws and turns the call into an error.
     */
    private fun resolveArg(value: Any?): Any? = when (value) {
        is Map<*, *> -> {
            val id = value["elementId"] as? String
            // A map with options beside the id goes to the handler as it is; the handlers read the id themselves.
            if (id != null && value.size == 1) {
                OMFUtils.getProject()?.getElementByID(id)
                    ?: throw IllegalArgumentException("No element for id $id")
            } else {
                value
            }
        }
        is List<*> -> value.map { resolveArg(it) }
        else -> value
    }

    /**
     * An empty body gives no arguments; for example "[1,\"x\"]" gives [1, "x"], while "{}" or
     * {"args":5} gives an empty list.
     */
    private fun parseArgs(body: String): List<Any?> {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return emptyList()
        return when (val parsed = JsonReader(trimmed).parseValue()) {
            is List<*> -> parsed
            is Map<*, *> -> (parsed["args"] as? List<*>) ?: emptyList()
            else -> throw IllegalArgumentException("Body must be a JSON array or {\"args\":[...]}")
        }
    }

    /** Converts results to JSON-friendly values; elements become id/humanName maps, unknown objects their toString(). */
    private fun describe(value: Any?): Any? = when (value) {
        // A Color becomes its packed ARGB int, alpha included, so opaque red (255,0,0) is written
        // as -65536.
        null -> null
        is Element -> mapOf("id" to value.getID(), "humanName" to value.humanName)
        is Color -> value.rgb
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to describe(v) }
        is Array<*> -> value.map { describe(it) }
        is Iterable<*> -> value.map { describe(it) }
        is Number, is Boolean, is String -> value
        else -> value.toString()
    }

    /**
     * Every call except the async-status read runs on the Swing event thread and blocks the HTTP
     * thread until it finishes.
     */
    private fun dispatchCall(
        feature: MCPFeature,
        category: String,
        name: String,
        args: Array<Any?>
    ): Any? {
        if (isAsyncStatusRead(category, name)) {
            return feature.call(category, name, *args)
        }
        return onMagicDrawThread { feature.call(category, name, *args) }
    }

    /**
     * Matching ignores case, so "Project" and "GETASYNCSTATUS" also run off the event thread; the
     * status read does not wait for the event thread.
     */
    private fun isAsyncStatusRead(category: String, name: String): Boolean =
        category.equals("project", ignoreCase = true) &&
            name.equals("getAsyncStatus", ignoreCase = true)

    /**
     * Runs the block directly when already on the event thread, because invokeAndWait throws an
     * Error if called from that thread.
     */
    private fun <T> onMagicDrawThread(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) {
            return block()
        }
        // Runs the block on the event thread and carries its result or failure back.
        val task = object : Runnable {
            var result: T? = null
            var failure: Throwable? = null

            override fun run() {
                try {
                    result = block()
                } catch (thrown: Throwable) {
                    failure = thrown
                }
            }
        }
        // Catching inside the Runnable means the caller gets the block's own exception, not the
        // InvocationTargetException that invokeAndWait would wrap it in; an interrupt of the
        // waiting thread, for example from shutdownNow, surfaces here as InterruptedException.
        SwingUtilities.invokeAndWait(task)
        task.failure?.let { throw it }
        return task.result as T
    }

    /**
     * -1 means the 202 reply has no body.
     */
    private fun respondAccepted(exchange: HttpExchange) {
        exchange.sendResponseHeaders(202, -1)
    }

    /**
     * JSON-RPC replies always use HTTP 200; errors travel in the body.
     */
    private fun respondJsonRpc(exchange: HttpExchange, body: String) {
        respond(exchange, 200, body)
    }

    /** True for a page served from this machine (localhost, 127.0.0.1 or [::1], any port). */
    private fun isLocalOrigin(origin: String): Boolean =
        runCatching { URI(origin).host }.getOrNull()?.removeSurrounding("[", "]") in setOf("localhost", "127.0.0.1", "::1")

    /**
     * CORS headers, including Private-Network access, so browser clients on this machine
     * can call this local server; [handle] refuses pages from other origins.
     */
    private fun applyCors(exchange: HttpExchange) {
        // The wildcard origin is the same for every reply; the Origin check in handle decides
        // which browser pages get an answer at all.
        exchange.responseHeaders.add("Access-Control-Allow-Origin", "*")
        exchange.responseHeaders.add("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        exchange.responseHeaders.add("Access-Control-Allow-Headers", "Content-Type")
        exchange.responseHeaders.add("Access-Control-Allow-Private-Network", "true")
    }

    /**
     * The length is taken from the UTF-8 bytes, not the characters, so "é" counts as 2; use closes
     * the body stream after the write.
     */
    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        applyCors(exchange)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun json(value: Any?): String = buildString { writeJson(this, value) }

    private fun writeJson(sb: StringBuilder, value: Any?) {
        // Only these number types are written bare; others, such as a Short 5, fall to the else
        // branch and come out quoted as "5".
        when (value) {
            null -> sb.append("null")
            is String -> sb.append('"').append(escape(value)).append('"')
            is Boolean, is Int, is Long, is Double, is Float -> sb.append(value.toString())
            is Map<*, *> -> {
                sb.append('{')
                // Keys are written as their toString, so a null key becomes "null".
                value.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) sb.append(',')
                    sb.append('"').append(escape(k.toString())).append("\":")
                    writeJson(sb, v)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                value.forEachIndexed { i, v ->
                    if (i > 0) sb.append(',')
                    writeJson(sb, v)
                }
                sb.append(']')
            }
            else -> sb.append('"').append(escape(value.toString())).append('"')
        }
    }

    private fun escape(s: String): String = buildString {
        for (c in s) when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            in '\u0000'..'\u001F' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }

}
