/*
 * A plain stand-in of the online relay, for running and testing the relay bridge without the
 * online service. It serves the plug-in's own LocalRelay, on a port given on its command line
 * (loopback by default), over:
 *   - WebSocket: <base>/v1/plugin?code= and <base>/v1/room/<CODE>?lastSeq= (as LocalRelayServer);
 *   - HTTP requests, the transport HttpRelayLink speaks: POST <base>/v1/http/open[?code=],
 *     GET <base>/v1/http/poll?session= (held up to 25 s), POST <base>/v1/http/send?session=,
 *     POST <base>/v1/http/close?session=;
 * and what the relay network check probes and uploads to:
 *   - WebSocket <base>/v1/diag/ws: sends {"type":"hello"}, a {"type":"tick"} every 500 ms, and
 *     answers the text ping with {"type":"echo"};
 *   - GET <base>/v1/diag/ping (HTTP), GET <base>/v1/diag/long?ms= (held, then answered);
 *   - POST <base>/v1/diag/reports takes a report and answers {"id":...}; GET /diag/reports.html
 *     lists the reports taken, GET /diag/reports/<id> gives one back.
 * <base> is the server root or /relay (as in ws://127.0.0.1:PORT/relay). Plain ws:// and http://
 * only; reports are kept in memory while it runs.
 */
package standin.relay

import com.brinera.omf.omf_core_framework.feature.bridge.HttpRelayLink
import com.brinera.omf.omf_core_framework.feature.bridge.JsonText
import com.brinera.omf.omf_core_framework.feature.bridge.JsonUtil
import com.brinera.omf.omf_core_framework.feature.bridge.LocalRelay
import com.brinera.omf.omf_core_framework.feature.bridge.LocalRelayServer
import org.eclipse.jetty.http.HttpHeader
import org.eclipse.jetty.io.Content
import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.util.Callback
import org.eclipse.jetty.websocket.api.Callback as WsCallback
import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The relay stand-in on [host]:[port] (port 0 picks a free one, see [port] after [start]); [log]
 * receives what it does.
 */
class StandInRelay(
    private val requestedPort: Int,
    private val host: String = "127.0.0.1",
    private val log: (String) -> Unit = { println("[stand-in relay] $it") },
) {
    private val relay = LocalRelay(log)
    private val timers = LocalRelayServer.pingScheduler("standin-relay-timer")
    /** Open HTTP-requests sessions by id. */
    private val sessions = ConcurrentHashMap<String, HttpPeer>()
    /** Uploaded network-check reports by id, in upload order. */
    private val reports = java.util.Collections.synchronizedMap(LinkedHashMap<String, String>())
    private val reportCount = AtomicInteger()
    private var server: Server? = null

    /** The port it listens on (the chosen one when started with 0). */
    val port: Int get() = (server?.connectors?.firstOrNull() as? ServerConnector)?.localPort ?: requestedPort

    /** The relay address to put in the bridge's relay option: `ws://<host>:<port>`. */
    fun url(): String = "ws://$host:$port"

    /** Starts listening; throws when it cannot. */
    @Synchronized
    fun start(): StandInRelay {
        if (server != null) return this
        val jetty = Server(InetSocketAddress(host, requestedPort))
        val upgrade = WebSocketUpgradeHandler.from(jetty) { container ->
            for (prefix in PREFIXES) {
                LocalRelayServer.mapRelay(container, relay, timers, prefix)
                container.addMapping("$prefix/v1/diag/ws") { _, _, _ -> DiagSocket() }
            }
        }
        upgrade.handler = HttpSide()
        jetty.handler = upgrade
        jetty.start()
        server = jetty
        timers.scheduleWithFixedDelay(::expireSessions, 10, 10, TimeUnit.SECONDS)
        log("listening on ${url()} (WebSocket, HTTP requests, diagnostics)")
        return this
    }

    /** Closes every socket and session and stops listening. */
    @Synchronized
    fun stop() {
        val jetty = server ?: return
        server = null
        relay.closeAll()
        sessions.clear()
        timers.shutdownNow()
        jetty.stop()
        log("stopped")
    }

    /** Ends HTTP-requests sessions that have not polled for a minute (their plug-in is gone). */
    private fun expireSessions() {
        val now = System.currentTimeMillis()
        for ((id, peer) in sessions) {
            if (!peer.polling && now - peer.lastPoll > SESSION_IDLE_MS && sessions.remove(id, peer)) {
                peer.close(1001, "expired")
                relay.onClose(peer)
            }
        }
    }

    /** One HTTP-requests session as a [LocalRelay.Peer]: frames wait in a list until a poll takes them. */
    private class HttpPeer : LocalRelay.Peer {
        private val lock = Object()
        private val frames = ArrayList<String>()
        private var closedCode: Int? = null
        private var closedReason = ""
        @Volatile var lastPoll = System.currentTimeMillis()
        @Volatile var polling = false

        override fun send(text: String) {
            synchronized(lock) {
                if (closedCode == null) frames.add(text)
                lock.notifyAll()
            }
        }

        override val isOpen: Boolean get() = synchronized(lock) { closedCode == null }

        override fun close(code: Int, reason: String) {
            synchronized(lock) {
                if (closedCode == null) {
                    closedCode = code
                    closedReason = reason
                }
                lock.notifyAll()
            }
        }

        /** Waits up to [holdMs] for frames or the end; the poll answer as JSON, and whether the session ended. */
        fun take(holdMs: Long): Pair<String, Boolean> {
            polling = true
            try {
                synchronized(lock) {
                    val deadline = System.currentTimeMillis() + holdMs
                    while (frames.isEmpty() && closedCode == null) {
                        val left = deadline - System.currentTimeMillis()
                        if (left <= 0) break
                        lock.wait(left)
                    }
                    val body = StringBuilder("{\"frames\":[")
                    frames.joinTo(body, ",") { JsonText.quote(it) }
                    body.append("]")
                    frames.clear()
                    closedCode?.let { body.append(",\"closed\":$it,\"reason\":${JsonText.quote(closedReason)}") }
                    return body.append("}").toString() to (closedCode != null)
                }
            } finally {
                lastPoll = System.currentTimeMillis()
                polling = false
            }
        }
    }

    /** The diagnostic WebSocket of the network check: hello, ticks, and an echo for each ping. */
    internal inner class DiagSocket : Session.Listener.AutoDemanding {
        @Volatile private var session: Session? = null
        private var ticks: ScheduledFuture<*>? = null

        override fun onWebSocketOpen(session: Session) {
            this.session = session
            session.sendText("{\"type\":\"hello\",\"time\":${System.currentTimeMillis()}}", WsCallback.NOOP)
            val count = AtomicInteger()
            ticks = timers.scheduleWithFixedDelay({
                if (session.isOpen && count.incrementAndGet() <= MAX_TICKS) {
                    session.sendText("{\"type\":\"tick\",\"n\":${count.get()}}", WsCallback.NOOP)
                }
            }, 500, 500, TimeUnit.MILLISECONDS)
        }

        override fun onWebSocketText(message: String) {
            if (message == "ping") session?.sendText("{\"type\":\"echo\"}", WsCallback.NOOP)
        }

        override fun onWebSocketClose(statusCode: Int, reason: String?, callback: WsCallback) {
            ticks?.cancel(false)
            callback.succeed()
        }
    }

    /** Everything that is not a WebSocket: the HTTP-requests transport, the probes and the reports. */
    private inner class HttpSide : Handler.Abstract() {
        override fun handle(request: Request, response: Response, callback: Callback): Boolean {
            val full = Request.getPathInContext(request)
            val path = if (full.startsWith("/relay/v1/")) full.removePrefix("/relay") else full
            val query = Request.extractQueryParameters(request)
            val post = request.method == "POST"
            response.headers.put("Access-Control-Allow-Origin", "*")
            when {
                post && path == "/v1/http/open" -> {
                    val id = UUID.randomUUID().toString()
                    val peer = HttpPeer()
                    sessions[id] = peer
                    relay.onPluginOpen(peer, query.getValue("code"))
                    return json(response, callback, 200, "{\"session\":${JsonText.quote(id)}}")
                }
                !post && path == "/v1/http/poll" -> {
                    val id = query.getValue("session") ?: ""
                    val peer = sessions[id] ?: return json(response, callback, 404, "{\"error\":\"unknown-session\"}")
                    val (body, ended) = peer.take(HttpRelayLink.POLL_HOLD_MS)
                    if (ended && sessions.remove(id, peer)) relay.onClose(peer)
                    return json(response, callback, 200, body)
                }
                post && path == "/v1/http/send" -> {
                    val peer = sessions[query.getValue("session") ?: ""]
                        ?: return json(response, callback, 404, "{\"error\":\"unknown-session\"}")
                    relay.onMessage(peer, Content.Source.asString(request))
                    return json(response, callback, 200, "{\"ok\":true}")
                }
                post && path == "/v1/http/close" -> {
                    sessions.remove(query.getValue("session") ?: "")?.let {
                        it.close(1000, "bye")
                        relay.onClose(it)
                    }
                    return json(response, callback, 200, "{\"ok\":true}")
                }
                !post && path == "/v1/diag/ping" ->
                    return json(response, callback, 200, "{\"type\":\"pong\",\"time\":${System.currentTimeMillis()}}")
                !post && path == "/v1/diag/long" -> {
                    val ms = (query.getValue("ms")?.toLongOrNull() ?: 6_000L).coerceIn(0, MAX_LONG_MS)
                    Thread.sleep(ms)
                    return json(response, callback, 200, "{\"type\":\"long\",\"ms\":$ms}")
                }
                post && path == "/v1/diag/reports" -> {
                    val body = Content.Source.asString(request)
                    if (runCatching { JsonUtil.parse(body) }.getOrNull() !is Map<*, *>) {
                        return json(response, callback, 400, "{\"error\":\"not-a-report\"}")
                    }
                    val id = "R%04d".format(reportCount.incrementAndGet())
                    reports[id] = body
                    log("report $id taken")
                    return json(response, callback, 200, "{\"id\":${JsonText.quote(id)}}")
                }
                !post && full == "/diag/reports.html" -> return reply(response, callback, 200, reportsPage(), "text/html; charset=utf-8")
                !post && full.startsWith("/diag/reports/") -> {
                    val report = reports[full.removePrefix("/diag/reports/")]
                        ?: return json(response, callback, 404, "{\"error\":\"unknown-report\"}")
                    return json(response, callback, 200, report)
                }
                else -> return json(response, callback, 404, "{\"error\":\"not-found\"}")
            }
        }

        /** A page listing the reports taken: id, computer, verdict. */
        private fun reportsPage(): String = buildString {
            append("<!DOCTYPE html><html><head><title>Relay network reports</title></head><body><h1>Relay network reports</h1><ul>")
            for ((id, json) in synchronized(reports) { reports.toList() }) {
                val report = runCatching { JsonUtil.parse(json) as? Map<*, *> }.getOrNull()
                val verdict = ((report?.get("recommendation") as? Map<*, *>)?.get("title") as? String) ?: "No way through found"
                append("<li><a href=\"/diag/reports/$id\">$id</a> ${html(report?.get("label")?.toString() ?: "")}: ${html(verdict)}</li>")
            }
            append("</ul></body></html>")
        }

        private fun html(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        private fun json(response: Response, callback: Callback, status: Int, body: String) =
            reply(response, callback, status, body, "application/json; charset=utf-8")

        private fun reply(response: Response, callback: Callback, status: Int, body: String, type: String): Boolean {
            response.status = status
            response.headers.put(HttpHeader.CONTENT_TYPE, type)
            Content.Sink.write(response, true, body, callback)
            return true
        }
    }

    companion object {
        /** The relay may be addressed at the server root or under /relay. */
        private val PREFIXES = listOf("", "/relay")
        private const val SESSION_IDLE_MS = 60_000L
        private const val MAX_LONG_MS = 60_000L
        private const val MAX_TICKS = 120
    }
}

/** Starts the stand-in relay: `StandInRelay <port> [host]` (host defaults to 127.0.0.1), until the process is stopped. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: run {
        System.err.println("usage: standin.relay.StandInRelayKt <port> [host]")
        return
    }
    val relay = StandInRelay(port, args.getOrNull(1) ?: "127.0.0.1").start()
    println("Stand-in relay: set the bridge's relay address to ${relay.url()}")
    Runtime.getRuntime().addShutdownHook(Thread { relay.stop() })
    Thread.currentThread().join()
}
