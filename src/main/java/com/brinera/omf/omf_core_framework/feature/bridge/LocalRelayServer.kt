/*
 * Serves LocalRelay over WebSocket with Jetty on 127.0.0.1 (port 8787 for the relay inside this
 * host tool): the plugin connects to /v1/plugin?code=, viewers to /v1/room/<CODE>?lastSeq=. Each
 * socket becomes a LocalRelay.Peer whose sends are asynchronous, so the relay never blocks under
 * its lock. Every socket is pinged every 30 s, so the plugin's 60 s silence watchdog and Jetty's
 * idle timeout leave quiet sockets alone.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.websocket.api.Callback
import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.server.ServerWebSocketContainer
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** The relay inside this host tool: one [LocalRelay] behind a loopback Jetty WebSocket server. */
class LocalRelayServer(
    private val port: Int,
    private val log: (String) -> Unit,
) {
    private val relay = LocalRelay(log)
    private var server: Server? = null
    private var pings: ScheduledExecutorService? = null

    /** Starts listening on 127.0.0.1:[port]; throws when it cannot (a BindException in the causes when the port is taken). */
    @Synchronized
    fun start() {
        if (server != null) return
        val pinger = pingScheduler("omf-local-relay-ping")
        val jetty = Server(InetSocketAddress("127.0.0.1", port))
        jetty.handler = WebSocketUpgradeHandler.from(jetty) { mapRelay(it, relay, pinger, "") }
        try {
            jetty.start()
        } catch (e: Exception) {
            runCatching { jetty.stop() }
            pinger.shutdownNow()
            throw e
        }
        server = jetty
        pings = pinger
        log("Local relay listening on ${url(port)}")
    }

    /** Closes every socket (1001 relay-shutdown) and stops listening. */
    @Synchronized
    fun stop() {
        val jetty = server ?: return
        server = null
        relay.closeAll()
        pings?.shutdownNow()
        pings = null
        runCatching { jetty.stop() }
        log("Local relay stopped")
    }

    companion object {
        /** Seconds between the pings sent on every socket. */
        private const val PING_SECONDS = 30L
        /** Largest text message accepted, like the plugin's own inbound limit. */
        private const val MAX_MESSAGE_CHARS = 1_000_000L

        /** The relay address for [port], as the plugin and the guide use it: `ws://127.0.0.1:<port>`. */
        fun url(port: Int): String = "ws://127.0.0.1:$port"

        /** A single daemon thread that sends the pings. */
        internal fun pingScheduler(name: String): ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { Thread(it, name).apply { isDaemon = true } }

        /** Maps `<prefix>/v1/plugin` and `<prefix>/v1/room/<CODE>` of [container] onto [relay]. */
        internal fun mapRelay(container: ServerWebSocketContainer, relay: LocalRelay, pings: ScheduledExecutorService, prefix: String) {
            container.idleTimeout = Duration.ofSeconds(PING_SECONDS * 4)
            container.maxTextMessageSize = MAX_MESSAGE_CHARS
            container.addMapping("$prefix/v1/plugin") { request, _, _ ->
                val code = Request.extractQueryParameters(request).getValue("code")
                RelaySocket(relay, pings) { relay.onPluginOpen(it, code) }
            }
            container.addMapping("$prefix/v1/room/*") { request, _, _ ->
                val code = Request.getPathInContext(request).substringAfterLast('/')
                val lastSeq = Request.extractQueryParameters(request).getValue("lastSeq")
                RelaySocket(relay, pings) { relay.onViewerOpen(it, code, lastSeq) }
            }
        }
    }

    /** One WebSocket as a [LocalRelay.Peer]; [opened] tells the relay who it is once the socket is open. */
    internal class RelaySocket(
        private val relay: LocalRelay,
        private val pings: ScheduledExecutorService,
        private val opened: (LocalRelay.Peer) -> Unit,
    ) : Session.Listener.AutoDemanding, LocalRelay.Peer {
        @Volatile private var session: Session? = null
        private var ping: ScheduledFuture<*>? = null

        override fun onWebSocketOpen(session: Session) {
            this.session = session
            ping = pings.scheduleWithFixedDelay({
                if (session.isOpen) session.sendPing(ByteBuffer.allocate(0), Callback.NOOP)
            }, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS)
            opened(this)
        }

        override fun onWebSocketText(message: String) {
            relay.onMessage(this, message)
        }

        override fun onWebSocketClose(statusCode: Int, reason: String?, callback: Callback) {
            ping?.cancel(false)
            relay.onClose(this)
            callback.succeed()
        }

        override fun onWebSocketError(cause: Throwable) {
            ping?.cancel(false)
            relay.onClose(this)
        }

        /** Asynchronous: queued by Jetty, never blocks the relay. */
        override fun send(text: String) {
            session?.sendText(text, Callback.NOOP)
        }

        override val isOpen: Boolean get() = session?.isOpen == true

        override fun close(code: Int, reason: String) {
            session?.close(code, reason, Callback.NOOP)
        }
    }
}
