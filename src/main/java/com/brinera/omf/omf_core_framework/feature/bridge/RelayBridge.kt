/*
 * Holds the plugin's single relay connection and decides, from the stored settings and the relay
 * mode, which relay URL it uses, including an in-process relay on port 8787. Callers change
 * settings through methods that save to the store and then reconnect. The connection pulls its
 * settings back through connectionSettings, which records them as applied and starts or stops the
 * local relay. Connection events update the shared code, viewer count and detail fields, feed the
 * failure counter behind the AUTO fallback, and push a fresh Snapshot to every listener. Until
 * start sets a store, the setters save nothing and settings read as BridgeSettings.OFF.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import com.brinera.omf.omf_core_framework.feature.mcp.MCPHttpServer
import java.net.BindException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The one place that holds the live relay connection and turns the saved
 * settings plus the [RelayMode] into a relay URL:
 *  - LOCAL: a relay running inside MagicDraw on port 8787;
 *  - AUTO: the remote one until it fails 3 times in a row, then the local one
 *    until the next reconnect;
 *  - otherwise: the saved remote URL.
 */
object RelayBridge {

    /**
     * Called with a new Snapshot after every status, code or viewer event and after disconnect; an
     * exception thrown here is logged by notifyListeners and does not reach the connection.
     */
    fun interface Listener {
        fun onChange(snapshot: Snapshot)
    }

    /**
     * Immutable view built by snapshot() for the panel; localProblem is filled only while the
     * local relay is wanted, so an old startup error stays hidden in remote mode.
     */
    data class Snapshot(
        val status: RelayConnection.Status,
        val detail: String?,
        val code: String?,
        val viewers: Int,
        val relayUrl: String?,
        val mode: RelayMode,
        val localProblem: String?,
        val usingLocal: Boolean = false,
        val plainFallback: Boolean = false,
        val transport: String = RelayConnection.WEBSOCKET,
        val transportWhy: String? = null,
    )

    /** Receives the signals that come in from the room. */
    @Volatile var inboundSignalHandler: ((String) -> Unit)? = null
    /** Supplies the current status and step. */
    @Volatile var stateSource: (() -> Pair<String, String>)? = null

    /**
     * A copy-on-write list lets notifyListeners iterate while other threads add or remove
     * listeners, without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    @Volatile private var connection: RelayConnection? = null
    @Volatile private var store: BridgeSettingsStore? = null
    /**
     * The settings last handed to the connection; settingsChanged compares against them to skip
     * reconnects that would change nothing.
     */
    @Volatile private var applied: BridgeSettings? = null
    /** Local Jetty relay when this MagicDraw is the LOCAL relay. */
    private var localRelay: LocalRelayServer? = null
    @Volatile private var localProblem: String? = null
    /** True once AUTO failed [AUTO_LOCAL_AFTER] times in a row: use the local relay until the next reconnect. */
    @Volatile private var autoLocal: Boolean = false
    /**
     * Only WAITING_TO_RETRY raises this count; CONNECTED and reconnect reset it to zero, and other
     * statuses leave it as it is.
     */
    @Volatile private var failures: Int = 0
    /** The relay's last word about the pairing code, when it sends one. */
    @Volatile internal var code: String? = null
    /** Who the relay reported watching, last count, for the panel. */
    @Volatile internal var viewers: Int = 0
    @Volatile internal var detail: String? = null

    /** Where to write diagnostics; defaults to stdout if never set. */
    @Volatile internal var log: (String) -> Unit = { System.out.println("[OMF relay] $it") }

    /** Consecutive failures before AUTO falls back to the local relay. */
    private const val AUTO_LOCAL_AFTER = 3

    /**
     * Start the bridge with the stored settings, creating the connection on
     * first use. [log] receives diagnostics.
     */
    @Synchronized
    fun start(
        settings: BridgeSettingsStore,
        log: (String) -> Unit = { System.out.println("[OMF relay] $it") },
    ) {
        this.store = settings
        this.log = log
        // The connection is created once and reused, so a second start only restarts it, possibly
        // with a new store and log.
        val existing = connection ?: create().also { connection = it }
        existing.start()
    }

    /** Reconnect with the current settings (after the saved choice changed). */
    fun reconnect() {
        // Clearing autoLocal and failures first means the next connectionSettings call gives AUTO
        // the remote URL again.
        autoLocal = false
        failures = 0
        connection?.start()
    }

    /** Turn the bridge on if the saved settings have it off, then reconnect. */
    fun connect() {
        val store = store
        // Without a store nothing is saved, and the reconnect still runs against whatever
        // settings() returns.
        if (store != null && !settings().enabled) store.saveEnabled(true)
        reconnect()
    }

    /** Reconnect when the saved settings differ from the applied ones. */
    fun settingsChanged() {
        // Before any connectionSettings call, applied is null, so any read differs from it and
        // triggers a reconnect.
        if (settings() != applied) reconnect()
    }

    /** Switch how the relay URL is chosen: remote relay, this MagicDraw, auto. */
    fun switchMode(mode: RelayMode) {
        store?.saveMode(mode)
        settingsChanged()
    }

    /** Save the operator's relay URL and follow it now. */
    fun setRemoteUrl(url: String) {
        store?.saveRemoteUrl(url)
        settingsChanged()
    }

    val remoteUrl: String get() = settings().remoteUrl

    /**
     * The browser bridge page for the current pairing code, on the remote
     * relay's site. Null without a code.
     */
    fun browserBridgeUrl(): String? {
        val code = code ?: return null
        // A blank saved URL falls back to a built-in default; a null from normalizeBase gives a
        // null result.
        val relay = RelayEndpoint.normalizeBase(remoteUrl.ifBlank { "wss://relay.example/relay" }) ?: return null
        val site = relay.replaceFirst(Regex("^ws"), "http").removeSuffix("/relay")
        return "$site/bridge/?code=$code&start=1&transport=auto"
    }

    /** The manual proxy from the saved network settings. */
    val manualProxy: String get() = settings().net.manualProxy

    /** Apply + persist network settings, then rejoin under the new policy. */
    fun applyNetwork(transport: RelayTransport, proxy: RelayProxy, manualProxy: String) {
        store?.saveNetwork(transport, proxy, manualProxy)
        reconnect()
    }

    /** Stop the connection and clear the pairing code and viewer count. */
    fun disconnect() {
        // The connection object is kept, so a later start or reconnect reuses it, unlike shutdown.
        connection?.stop()
        code = null
        viewers = 0
        notifyListeners()
    }

    /** Tear down at plugin exit: connection, pairing state and the local relay. */
    @Synchronized
    fun shutdown() {
        connection?.shutdown()
        // Dropping the reference makes the next start build a fresh connection through create().
        connection = null
        code = null
        viewers = 0
        useLocalRelay(false) // stop this MagicDraw's relay too
    }

    fun addListener(listener: Listener) { listeners.add(listener) }
    fun removeListener(listener: Listener) { listeners.remove(listener) }

    fun snapshot(): Snapshot {
        val s = settings()
        return Snapshot(
            status = connection?.status ?: RelayConnection.Status.DISABLED,
            detail = detail,
            code = code,
            viewers = viewers,
            relayUrl = RelayEndpoint.normalizeBase(effectiveUrl(s)),
            mode = s.mode,
            localProblem = localProblem.takeIf { wantsLocal(s) },
            usingLocal = wantsLocal(s),
            plainFallback = connection?.usingPlainFallback ?: false,
            transport = connection?.transportInUse ?: RelayConnection.WEBSOCKET,
            transportWhy = connection?.fallbackReason,
        )
    }

    /** The pairing code for the panel, null until the relay offers one. */
    val pairingCode: String? get() = code

    /** The room URL the operator opens in a browser, null before it's live. */
    fun roomUrl(): String? {
        // Uses the effective URL, so in LOCAL mode or after the AUTO fallback the room URL points
        // at the relay inside this MagicDraw.
        val base = RelayEndpoint.normalizeBase(effectiveUrl(settings())) ?: return null
        val code = code ?: return null
        // Present only while the pairing room is live.
        return if (connection?.status == RelayConnection.Status.CONNECTED) {
            RelayEndpoint.roomUrl(base, code)
        } else {
            null
        }
    }

    /** Push one app signal into the room. */
    fun publishSignal(signal: String, id: String, timeMillis: Long) {
        // Signals are dropped, not queued, when there is no connection or it is not active.
        val conn = connection ?: return
        if (!conn.isActive) return
        // Strings pass through JsonText.quote, while the timestamp is written as a bare number.
        conn.publishSignal(
            """{"signal":${JsonText.quote(signal)},"id":${JsonText.quote(id)},"t":$timeMillis}""",
        )
    }

    /** Push the current status and step into the room as a state event. */
    fun publishState(status: String, step: String) {
        val conn = connection ?: return
        if (!conn.isActive) return
        conn.publishControl(
            """{"type":"info","event":"state","status":${JsonText.quote(status)},"step":${JsonText.quote(step)}}""",
        )
    }

    // ---- internals ------------------------------------------------------

    private fun create(): RelayConnection {
        // The RPC dispatcher replies through the connection, which is built after it.
        lateinit var created: RelayConnection
        // Allowed relay calls run as MCP tools on the model; replies go through created, which is
        // assigned before create() returns.
        val rpc = RpcDispatcher(
            MCPHttpServer::callTool,
            { reply -> created.publishControl(reply) },
            MCPHttpServer::toJson,
        )
        // Passing ::connectionSettings lets the connection read the current settings each time it
        // asks, rather than a copy taken here.
        created = RelayConnection(
            ::connectionSettings,
            PairingCodeStore(log = { log(it) }),
            RelayBridgeEventsListener(rpc),
            { log(it) },
        )
        return created
    }

    private fun settings(): BridgeSettings = store?.read() ?: BridgeSettings.OFF

    internal fun connectionSettings(): RelayConnection.Settings {
        // Recording applied here means settingsChanged compares against what the connection
        // actually used.
        val s = settings().also { applied = it }
        // Each time the connection asks for settings, the local relay is started when the bridge
        // is enabled and local is wanted, and stopped otherwise.
        useLocalRelay(s.enabled && wantsLocal(s))
        return RelayConnection.Settings(
            enabled = s.enabled,
            relayUrl = effectiveUrl(s),
            allowPlain = s.allowPlain,
            transport = s.transport,
            net = s.net,
        )
    }

    private fun wantsLocal(s: BridgeSettings): Boolean =
        s.mode == RelayMode.LOCAL || (s.mode == RelayMode.AUTO && autoLocal)

    /**
     * Example: AUTO after three retries, or LOCAL, yields LocalRelayServer.url(8787); otherwise
     * the saved remote URL.
     */
    private fun effectiveUrl(s: BridgeSettings): String = if (wantsLocal(s)) LocalRelayServer.url(8787) else s.remoteUrl

    /** Counts consecutive retries; AUTO moves to the local relay after [AUTO_LOCAL_AFTER]. */
    internal fun countFailures(status: RelayConnection.Status) {
        when (status) {
            RelayConnection.Status.CONNECTED -> failures = 0
            RelayConnection.Status.WAITING_TO_RETRY -> {
                failures++
                if (failures >= AUTO_LOCAL_AFTER && !autoLocal && settings().mode == RelayMode.AUTO) {
                    autoLocal = true
                    log("Online relay unreachable $failures times: auto mode switches to the relay inside this MagicDraw")
                }
            }
            else -> {}
        }
    }

    /** Starts or stops this MagicDraw's relay; a failure to start is kept in [localProblem]. */
    @Synchronized
    private fun useLocalRelay(wanted: Boolean) {
        val running = localRelay
        // The fields are cleared before the server is stopped, and localProblem is reset too.
        if (!wanted) {
            localRelay = null
            localProblem = null
            running?.stop()
            return
        }
        // An already running relay is left alone, and localProblem keeps its value.
        if (running != null) return
        // Success stores null here; a LinkageError, raised when the Jetty classes are not on the
        // classpath, or any other exception becomes a message.
        localProblem = try {
            val server = LocalRelayServer(8787, log)
            server.start()
            localRelay = server
            null
        } catch (error: LinkageError) {
            "This plugin does not ship Jetty, the local relay cannot run (${error.message})"
        } catch (error: Exception) {
            // The whole cause chain is searched, because the BindException may be wrapped; the
            // effective URL still points at 8787, so whatever relay holds that port gets used.
            if (generateSequence<Throwable>(error) { it.cause }.any { it is BindException }) {
                "Port 8787 is already in use: using the relay found there"
            } else {
                "The local relay could not start: ${error.message ?: error.javaClass.simpleName}"
            }
        }
        // Each startup problem is logged once, as it happens.
        localProblem?.let { log(it) }
    }

    internal fun notifyListeners() {
        // Skips building a snapshot when nobody listens.
        if (listeners.isEmpty()) return
        val current = snapshot()
        for (listener in listeners) {
            // One failing listener does not keep the others from being notified.
            try {
                listener.onChange(current)
            } catch (error: Exception) {
                log("Bridge listener failed: ${error.message}")
            }
        }
    }
}
