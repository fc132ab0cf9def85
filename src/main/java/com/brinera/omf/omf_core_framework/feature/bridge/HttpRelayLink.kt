/*
 * The HTTP-requests link to the relay, for networks whose proxies refuse WebSocket. It carries the
 * same frames as the WebSocket endpoint /v1/plugin, in both directions, over ordinary requests with
 * long polling. With http(s) in place of ws(s) in the relay base:
 *
 *   POST <base>/v1/http/open[?code=CODE]   -> {"session":"<id>"}       (no code: a new room)
 *   GET  <base>/v1/http/poll?session=<id>  -> {"frames":["<frame>",...]} held up to 25 s while empty;
 *                                             {"frames":[...],"closed":4409,"reason":"replaced"} once
 *                                             the relay ended the session (4400 bad code, 4409 replaced)
 *   POST <base>/v1/http/send?session=<id>  body: one frame            -> {"ok":true}
 *   POST <base>/v1/http/close?session=<id>                            -> {"ok":true}
 *
 * An unknown session answers 404. One daemon thread opens the session and then polls; any failed
 * or timed-out request ends the link with 1006, so a dead relay is noticed without a watchdog.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.concurrent.CompletableFuture

/**
 * One session of the HTTP-requests transport, through [client] (built by RelayNet with the proxy
 * and trust settings). [base] is the normalized ws:// or wss:// relay base; [code] the saved pairing
 * code, or null to ask for a new room.
 */
class HttpRelayLink(
    private val client: HttpClient,
    base: String,
    private val code: String?,
    private val parseJson: (String) -> Any?,
    private val log: (String) -> Unit,
    private val listener: Listener,
) {
    /** Session events, with the close semantics of the WebSocket endpoint. */
    interface Listener {
        /** The session is established; called once, before any frame. */
        fun onOpen()
        /** One inbound frame, in order. */
        fun onText(text: String)
        /** The session ended: 4400 bad code, 4409 replaced, 1006 network failure. Not called after close or abort. */
        fun onClosed(code: Int, reason: String)
    }

    private val http = base.replaceFirst(Regex("^ws"), "http")
    @Volatile private var session: String? = null
    @Volatile private var ended = false
    /** The pending open or poll request, cancelled by close and abort. */
    @Volatile private var inFlight: CompletableFuture<*>? = null

    /** Opens the session and starts polling, on a daemon thread. */
    fun start() {
        Thread(::run, "omf-bridge-http").apply { isDaemon = true }.start()
    }

    /** Sends one frame; blocks up to 10 s, false when it was not delivered. */
    fun send(text: String): Boolean {
        val id = session ?: return false
        if (ended) return false
        return try {
            val request = post("/v1/http/send?session=$id", text, SEND_TIMEOUT)
            client.send(request, HttpResponse.BodyHandlers.ofString()).statusCode() == 200
        } catch (e: Exception) {
            log("Relay HTTP send failed: ${RelayConnection.rootMessage(e)}")
            false
        }
    }

    /** Ends the session gracefully: tells the relay, then stops polling. */
    fun close() {
        val id = session
        abort()
        if (id != null) {
            try {
                client.sendAsync(post("/v1/http/close?session=$id", "", SEND_TIMEOUT), HttpResponse.BodyHandlers.discarding())
            } catch (_: Exception) {
                // The relay forgets sessions that stop polling anyway.
            }
        }
    }

    /** Stops at once, cancelling the pending request. */
    fun abort() {
        ended = true
        inFlight?.cancel(true)
    }

    /** The link's thread: open, then poll until the relay or a failure ends the session. */
    private fun run() {
        try {
            val query = code?.let { "?code=" + URLEncoder.encode(it, StandardCharsets.UTF_8) } ?: ""
            val opened = call(post("/v1/http/open$query", "", OPEN_TIMEOUT))
            val id = opened["session"] as? String ?: throw IOException("the relay gave no session")
            session = id
            if (ended) return
            listener.onOpen()
            while (!ended) {
                val answer = call(
                    HttpRequest.newBuilder(URI.create("$http/v1/http/poll?session=$id")).timeout(POLL_TIMEOUT).GET().build()
                )
                for (frame in answer["frames"] as? List<*> ?: emptyList<Any?>()) {
                    if (frame is String && !ended) listener.onText(frame)
                }
                (answer["closed"] as? Number)?.let {
                    finish(it.toInt(), answer["reason"] as? String ?: "")
                    return
                }
            }
        } catch (e: Exception) {
            finish(ABNORMAL, RelayConnection.rootMessage(e))
        }
    }

    /** Sends [request] (cancellable), and answers its JSON object; any other outcome throws. */
    private fun call(request: HttpRequest): Map<*, *> {
        val future = client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
        inFlight = future
        if (ended) future.cancel(true)
        val response = future.get()
        when (response.statusCode()) {
            200 -> {}
            404 -> throw IOException("the relay does not know this session (HTTP 404)")
            else -> throw IOException("the relay answered HTTP ${response.statusCode()}")
        }
        return parseJson(response.body()) as? Map<*, *> ?: throw IOException("the relay's answer is not a JSON object")
    }

    private fun post(path: String, body: String, timeout: Duration): HttpRequest =
        HttpRequest.newBuilder(URI.create(http + path))
            .timeout(timeout)
            .header("Content-Type", "application/json; charset=utf-8")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()

    /** Reports the end once, unless close or abort came first. */
    private fun finish(code: Int, reason: String) {
        if (ended) return
        ended = true
        listener.onClosed(code, reason)
    }

    companion object {
        /** Longest time the relay holds an empty poll. */
        const val POLL_HOLD_MS = 25_000L
        private val POLL_TIMEOUT: Duration = Duration.ofMillis(POLL_HOLD_MS + 15_000)
        private val OPEN_TIMEOUT: Duration = Duration.ofSeconds(15)
        private val SEND_TIMEOUT: Duration = Duration.ofSeconds(10)
        private const val ABNORMAL = 1006
    }
}
