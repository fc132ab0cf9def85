/*
 * Keeps one relay connection alive at a time and reconnects it with backoff, over either the JDK
 * WebSocket client or an HTTP-requests link. All connection state changes run on a single
 * scheduler thread. connectNow starts an attempt, the link's callbacks post opened or closed back
 * to that thread, and closed picks the next delay and schedules connectNow again. A generation
 * counter, bumped on every attempt and close, lets each callback check that it still belongs to
 * the live attempt and otherwise do nothing. Inbound text is parsed in received, which handles the
 * hello and viewers info events itself and passes every other frame to Events.onFrame.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.time.Duration
import java.util.concurrent.CompletionStage
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.sequences.generateSequence

/**
 * Keeps MagicDraw paired and connected to the relay, reconnecting with backoff.
 *
 * Fallbacks:
 *
 *  - when wss:// keeps failing on TLS and plain connections are allowed, the
 *    session switches to ws://;
 *
 *  - in AUTO transport, a WebSocket that cannot connect or stays silent moves
 *    the session to HTTP requests.
 */
class RelayConnection(
    private val settings: () -> Settings,
    private val codes: PairingCodeStore,
    private val events: Events,
    private val log: (String) -> Unit = { println(it) },
    private val clock: () -> Long = System::currentTimeMillis,
    private val parseJson: (String) -> Any? = { JsonUtil.parse(it) }
) {
    /** Relay settings the core passes in at every attempt. */
    data class Settings(
        val enabled: Boolean,
        val relayUrl: String,
        val allowPlain: Boolean = false,
        val transport: RelayTransport = RelayTransport.AUTO,
        val net: RelayNet.Config = RelayNet.Config()
    )

    // REPLACED stays until start is called again: closed sets it without scheduling a retry, and
    // isActive treats it like DISABLED.
    enum class Status { DISABLED, CONNECTING, CONNECTED, WAITING_TO_RETRY, REPLACED }

    /** Pairing / status state changes. Default no-op methods. */
    interface Events {
        /**
         * onStatus and onCodeRejected are always called on the omf-bridge-connect thread.
         * onPaired, onViewers and onFrame are called from received, on whichever thread delivers
         * inbound text, so implementations must tolerate both.
         */
        fun onStatus(status: Status, detail: String?) {}
        fun onPaired(code: String, reused: Boolean) {}
        fun onViewers(count: Int) {}
        fun onCodeRejected() {}
        fun onFrame(text: String, frame: Map<*, *>) {}
    }

    // Volatile because other threads read it through isActive.
    @Volatile var status: Status = Status.DISABLED
        private set
    // Starts as WEBSOCKET and is rewritten by connectNow on every attempt and by goHttp, with the
    // WEBSOCKET and HTTP constants.
    @Volatile var transportInUse: String = WEBSOCKET
        private set
    // Set by goHttp, cleared only by start, and appended to the CONNECTED detail of an HTTP link.
    @Volatile var fallbackReason: String? = null
        private set

    // write is handed to the queue as send. The queue is started once by start, marked ready
    // only while a link is open (opened sets it, closed and closeLink clear it), and closed by
    // shutdown.
    private val queue = OutboundQueue(
        name = "omf-bridge-writer",
        send = { write(it) }
    )
    // The single thread that owns the non-volatile state below. start, stop, the connect attempts,
    // opened, closed, retries, the hello timeout and the idle watchdog all run here, so they never
    // interleave.
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, "omf-bridge-connect").apply { isDaemon = true } }

    /**
     * Single thread running pong replies OFF the JDK reader thread (used only
     *  while a WebSocket is open).
     */
    private val pongs = Executors.newSingleThreadExecutor {
        Thread(it, "omf-bridge-pong").apply { isDaemon = true }
    }

    // Reused across reconnects; rebuilt only when the network settings change.
    @Volatile private var client: Pair<RelayNet.Config, HttpClient>? = null
    // Held around every text, close and pong send on a WebSocket, so the writer thread and the
    // pong thread never overlap on one socket.
    private val sendLock = Object()

    /** Current open connection (null while reconnecting). Replaced atomically. */
    @Volatile private var link: Link? = null

    /** Bumped on every connect attempt and close; stops stale callbacks acting on the live one. */
    @Volatile private var generation = 0
    // Starts true, so nothing connects before start. connectNow, opened and closed all check it.
    @Volatile private var stopped = true
    // Set at open and on every text, ping or pong of the live generation; checkIdle measures
    // silence from it.
    @Volatile private var lastReceivedAt: Long = 0

    // Cleared by connectNow and set by a hello frame. The hello timeout scheduled in opened reads
    // it.
    @Volatile private var helloSeen: Boolean = false

    // Backoff index. Reset by start, by a connection that stayed open for STABLE_MS, and by the
    // switch to HTTP requests.
    private var attempt = 0
    // 0 means the current attempt never opened. closed uses it to count never-opened WebSocket
    // attempts and to judge stability, then sets it back to 0, as closeLink does.
    private var openedAt: Long = 0
    // The pending connectNow, kept so start and stop can cancel it.
    private var retry: ScheduledFuture<*>? = null
    // Guards the one-time queue start and watchdog scheduling in start.
    private var started = false

    /** Whether the last failure was a TLS one, and how many came in a row. */
    private var tlsFailure: Boolean = false
    // Reset by start and by any successful open.
    private var tlsFailures: Int = 0
    /** Snapshot taken at each connect attempt so callbacks use what was connected with. */
    private var allowPlain: Boolean = false
    // Base URL of the last attempt, read by closed and the hello timeout to test for the embedded
    // relay and for a secure scheme.
    private var currentBase: String? = null
    // Lets closed tell an HTTP attempt from a WebSocket one even when no link ever opened.
    private var attemptIsHttp: Boolean = false

    /** WebSocket failures in a row before an AUTO bridge falls back to HTTP. */
    private var wsFailures: Int = 0
    /** True once AUTO switched this session to HTTP requests. */
    private var httpFallback: Boolean = false
    /** Transport preference captured at the last connect attempt. */
    private var transportSetting: RelayTransport = RelayTransport.AUTO

    /** True while connecting over the plain ws:// fallback (for the status detail). */
    @Volatile var usingPlainFallback: Boolean = false
        private set

    // WAITING_TO_RETRY and CONNECTING count as active; only stop, DISABLED or REPLACED make this
    // false.
    val isActive: Boolean
        get() = !stopped && status != Status.DISABLED && status != Status.REPLACED

    fun start() {
        scheduler.execute {
            if (!started) {
                started = true
                queue.start()
                // Scheduled only on the first start, so repeated start calls do not stack
                // watchdogs.
                scheduler.scheduleWithFixedDelay({ checkIdle() }, WATCHDOG_SECONDS, WATCHDOG_SECONDS, TimeUnit.SECONDS)
            }
            stopped = false
            // A restart wipes every streak and fallback, so each start begins on the preferred
            // transport over the configured scheme.
            cancelRetry()
            attempt = 0
            tlsFailures = 0
            wsFailures = 0
            httpFallback = false
            fallbackReason = null
            usingPlainFallback = false
            // closeLink bumps the generation, so the old link's late callbacks are ignored before
            // the new attempt begins.
            closeLink()
            connectNow()
        }
    }

    fun stop() {
        scheduler.execute {
            // Set before closing so the closed call the old link triggers returns early instead of
            // scheduling a retry.
            stopped = true
            cancelRetry()
            closeLink()
            setStatus(Status.DISABLED)
        }
    }

    fun shutdown() {
        // stop only enqueues its work. The queue and pong shutdown are enqueued after it, so they
        // run once the link is closed. scheduler.shutdown then lets already-submitted tasks
        // finish.
        stop()
        scheduler.execute {
            queue.close()
            pongs.shutdown()
        }
        scheduler.shutdown()
    }

    /**
     * Send text to the connected remote clients. Safe to call from worker
     * threads.
     */
    fun publishSignal(json: String) {
        // Only enqueues. Delivery happens once the queue is marked ready by an open link.
        queue.offerSignal(json)
    }

    /** Queue a control message for the connected clients. */
    fun publishControl(json: String) {
        queue.offerControl(json)
    }

    // -- Connection attempts --------------------------------------------------

    private fun connectNow() {
        if (stopped) return
        val cfg = settings()
        val base = RelayEndpoint.normalizeBase(cfg.relayUrl)
        // A disabled bridge gets no detail. An enabled one whose address normalizeBase rejects
        // (returns null) gets an explanation and no retry.
        if (!cfg.enabled || base == null) {
            setStatus(Status.DISABLED, if (cfg.enabled) "The relay address is missing or invalid" else null)
            return
        }
        allowPlain = cfg.allowPlain
        currentBase = base
        transportSetting = cfg.transport

        // The embedded dev relay never uses HTTP requests; against it the
        // WebSocket is always used.
        val embedded = isEmbeddedRelay(base)
        // HTTP is used when the setting is HTTP, or in AUTO once goHttp has run. For example, AUTO
        // after two failed WebSocket attempts gives useHttp true, unless the base is the embedded
        // relay, which forces the WebSocket.
        val useHttp = !embedded && (cfg.transport == RelayTransport.HTTP ||
            (cfg.transport == RelayTransport.AUTO && httpFallback))
        val target = if (usingPlainFallback && !useHttp) RelayEndpoint.plainVariant(base) else base
        attemptIsHttp = useHttp
        transportInUse = if (useHttp) HTTP else WEBSOCKET

        // Every callback of this attempt carries myGen; any later attempt or close makes them
        // stale.
        generation++
        val myGen = generation
        helloSeen = false

        setStatus(Status.CONNECTING, if (useHttp) "over HTTP requests" else null)
        try {
            val httpClient = clientFor(cfg.net)
            if (useHttp) connectHttp(myGen, httpClient, target)
            else connectWebSocket(myGen, httpClient, target)
        } catch (e: LinkageError) {
            // This MagicDraw lacks the JDK WebSocket API: the bridge stands
            // down with a clear message rather than retrying.
            stopped = true
            // stopped is set so closed and connectNow do nothing further; only a new start tries
            // again.
            setStatus(Status.DISABLED, "This MagicDraw cannot open WebSockets (${rootMessage(e)})")
        } catch (e: Exception) {
            // Synchronous failures go through the same closed path as asynchronous ones, so they
            // are retried with backoff.
            closed(myGen, ABNORMAL, rootMessage(e))
        }
    }

    /**
     * Returns the cached HTTP client, rebuilding it only when the network
     * settings changed.
     */
    private fun clientFor(net: RelayNet.Config): HttpClient {
        val cached = client
        // The cached client is reused while the stored config equals the new one; otherwise a new
        // client is built and cached.
        if (cached != null && cached.first == net) return cached.second
        return RelayNet.client(net, Duration.ofSeconds(CONNECT_TIMEOUT_SECONDS))
            .also { client = net to it }
    }

    private fun connectWebSocket(myGen: Int, client: HttpClient, target: String) {
        // The saved code is read on every attempt, so clearing it after a rejection changes the
        // next URL.
        val uri = URI.create(RelayEndpoint.pluginUrl(target, codes.load()))
        val future = client.newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_SECONDS))
            .buildAsync(uri, Handler(myGen))
        // Only failures are handled here. A successful open is reported through Handler.onOpen.
        future.whenComplete { _, error ->
            if (error != null) {
                scheduler.execute {
                    // Classify TLS before closed() so two in a row can switch to plain.
                    tlsFailure = isTlsFailure(error)
                    // Posted to the scheduler so tlsFailure and closed run on the thread that owns
                    // them.
                    closed(myGen, ABNORMAL, rootMessage(error))
                }
            }
        }
    }

    private fun connectHttp(myGen: Int, client: HttpClient, target: String) {
        // lateinit lets the listener's onOpen refer to the link that is still being constructed.
        lateinit var httpLink: HttpRelayLink
        httpLink = HttpRelayLink(
            client, target, codes.load(), parseJson = parseJson, log = log,
            listener = object : HttpRelayLink.Listener {
                override fun onOpen() {
                    scheduler.execute { opened(myGen, HttpLink(httpLink)) }
                }

                // Not posted to the scheduler; received checks the generation itself.
                override fun onText(text: String) = received(myGen, text)

                override fun onClosed(code: Int, reason: String) {
                    scheduler.execute {
                        tlsFailure = false
                        closed(myGen, code, reason)
                    }
                }
            }
        )
        httpLink.start()
    }

    private fun opened(myGen: Int, opened: Link) {
        // The link is aborted, not closed gracefully, and nothing else changes.
        if (myGen != generation || stopped) {
            // A reconnect superseded this link mid-handshake; give it back
            // instead of carrying on with two connections for one session.
            opened.abort()
            return
        }
        link = opened
        openedAt = clock()
        lastReceivedAt = openedAt
        queue.setReady(true)
        // An open link clears the TLS streak; a WebSocket open also clears the
        // WebSocket streak.
        tlsFailures = 0
        // Only a WebSocket open clears wsFailures, so an HTTP open does not undo AUTO's fallback
        // count.
        if (!opened.http) wsFailures = 0
        val detail = if (opened.http) {
            "Over HTTP requests" + (fallbackReason?.let { " ($it)" } ?: "")
        } else if (usingPlainFallback) {
            "Connected without TLS (ws://)"
        } else {
            null
        }
        setStatus(Status.CONNECTED, detail)

        // AUTO on a WebSocket: if no hello arrives within HELLO_TIMEOUT_MS,
        // drop the WebSocket and move this session to HTTP requests.
        if (!opened.http && transportSetting == RelayTransport.AUTO && !isEmbeddedRelay(currentBase ?: "")) {
            // Runs on the scheduler after HELLO_TIMEOUT_MS. It acts only if this link is still the
            // live one and no hello arrived. For example, a link opened at t=0 with no hello by
            // t=8000 ms is dropped, and the session moves to HTTP requests.
            scheduler.schedule({
                if (myGen == generation && link === opened && !helloSeen) {
                    goHttp("the WebSocket opened but nothing came through it")
                    opened.abort()
                    // Called directly, since this task already runs on the scheduler; goHttp has
                    // already set httpFallback, so the next attempt uses HTTP.
                    closed(myGen, ABNORMAL, "nothing received on the WebSocket for ${HELLO_TIMEOUT_MS / 1000} s")
                }
            }, HELLO_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        }
    }

    /** Only the live connection may schedule a retry; stale callbacks are ignored. */
    private fun closed(myGen: Int, code: Int, reason: String?) {
        // The generation is bumped at once, so a second report of the same closure (for example
        // onError after a failed write) is ignored.
        if (myGen != generation) return
        generation++
        link = null
        queue.setReady(false)
        // The generation and queue are still cleaned up when stopped, but no retry is scheduled.
        if (stopped) return

        val neverOpened = openedAt == 0L
        // A link closed 30000 ms or more after opening counts as stable and resets the backoff to
        // index 0. A link closed after 29999 ms keeps the backoff it had.
        val stable = openedAt != 0L && clock() - openedAt >= STABLE_MS
        if (stable) attempt = 0
        openedAt = 0L

        log("Relay connection closed ($code${if (reason.isNullOrEmpty()) "" else ": $reason"})")

        when (code) {
            // 4400 and 4409 sit in the range RFC 6455 reserves for application-defined close
            // codes.
            CODE_BAD_REQUEST -> {
                // Rejected code. Drop the saved one and start a fresh pairing.
                codes.clear()
                events.onCodeRejected()
                // Retried quickly, with no backoff step, since a fresh pairing is expected rather
                // than a network fault.
                scheduleRetry(REJECTED_RETRY_MS)
            }
            // No retry is scheduled; only start reconnects.
            CODE_REPLACED -> {
                // Another MagicDraw took this code over. Stay down; this is no longer ours.
                setStatus(Status.REPLACED, "Another MagicDraw is using this pairing code")
            }
            else -> {
                var fallbackDetail: String? = null
                var justFellBack = false
                if (tlsFailure) {
                    tlsFailures++
                    fallbackDetail = "secure connection refused: $reason"
                    // allowPlain is the user's explicit opt-in to send models in plaintext.
                    val base = currentBase
                    if (allowPlain && !usingPlainFallback && tlsFailures >= TLS_FALLBACK_AFTER &&
                        base != null && RelayEndpoint.isSecure(base)
                    ) {
                        usingPlainFallback = true
                        justFellBack = true
                        log("TLS failed $tlsFailures times ($reason): using ws:// for this session")
                        fallbackDetail = "wss:// refused, trying ws://"
                    }
                }
                // The flag describes only one attempt, so it is cleared whatever the code path.
                tlsFailure = false

                // WebSocket attempts that never opened count towards AUTO's
                // switch to HTTP requests. Skipped when the TLS branch just
                // switched to ws://, so that switch is what the status shows.
                if (!justFellBack && !attemptIsHttp && neverOpened &&
                    transportSetting == RelayTransport.AUTO && !httpFallback &&
                    !isEmbeddedRelay(currentBase ?: "")
                ) {
                    // Counts only WebSocket attempts that never opened in AUTO. A WebSocket that
                    // opened and later dropped does not count.
                    wsFailures++
                    if (wsFailures >= WS_FAILURES_BEFORE_HTTP) {
                        // On the second such failure (WS_FAILURES_BEFORE_HTTP = 2), the session
                        // switches to HTTP, and the backoff index is reset so the next delay is
                        // Backoff.delayMs(0).
                        goHttp("the WebSocket could not connect: $reason")
                        fallbackDetail = "WebSocket refused, trying HTTP requests"
                        // Keep the migration snappy: the escalation below
                        // would otherwise wait out the backoff already earned
                        // by the failed WebSocket attempts.
                        attempt = 0
                    }
                }

                // HTTP retries with no fallback message show the close reason instead.
                if (attemptIsHttp && fallbackDetail == null) fallbackDetail = reason

                // The delay is read before the increment, so the first retry after a reset uses
                // index 0.
                val delay = Backoff.delayMs(attempt)
                attempt++
                scheduleRetry(delay, fallbackDetail)
            }
        }
    }

    /** Switch this session to auto's fallback: HTTP requests. Sticky until stop. */
    private fun goHttp(why: String) {
        // Idempotent: the first reason is kept until start clears it.
        if (httpFallback) return
        httpFallback = true
        fallbackReason = why
        transportInUse = HTTP
        log("Auto transport: $why; using HTTP requests for this session")
    }

    private fun scheduleRetry(delayMs: Long, detail: String? = null) {
        // Rounds to the nearest second for display only. For example, 1499 ms shows 1 s, 1500 ms
        // shows 2 s and 300 ms shows 1 s; the schedule itself uses the exact delay.
        val seconds = ((delayMs + 500) / 1000).coerceAtLeast(1)
        setStatus(Status.WAITING_TO_RETRY, "Reconnecting in $seconds s" + (detail?.let { " ($it)" } ?: ""))
        retry = scheduler.schedule({ connectNow() }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun cancelRetry() {
        // false lets a connectNow that is already running finish.
        retry?.cancel(false)
        retry = null
    }

    private fun closeLink() {
        val current = link
        link = null
        // Bumping the generation makes every pending callback of the old link stale, including its
        // own closure report.
        generation++
        // The next link's open time is its own; a failed new attempt must not count as opened.
        openedAt = 0L
        queue.setReady(false)
        current?.close()
    }

    /** Reconnects only when nothing has arrived for IDLE_LIMIT_MS; that is half-open failure. */
    private fun checkIdle() {
        // Runs every WATCHDOG_SECONDS on the scheduler.
        val current = link ?: return
        // Only WebSocket links are watched here.
        if (current.http) return
        // With a 15 s period and a 60 s limit, a silent WebSocket is dropped between 60 and 75 s
        // after its last inbound traffic.
        if (status == Status.CONNECTED && clock() - lastReceivedAt > IDLE_LIMIT_MS) {
            current.abort()
            // The live generation is passed so closed acts on it and schedules a reconnect.
            closed(generation, ABNORMAL, "nothing received for ${IDLE_LIMIT_MS / 1000} s")
        }
    }

    private fun setStatus(next: Status, detail: String? = null) {
        status = next
        events.onStatus(next, detail)
    }

    // -- Sending --------------------------------------------------------------

    private fun write(text: String): Boolean {
        // false means nothing was sent, either because no link is open or because the send failed.
        val current = link ?: return false
        // Captured before sending, so a reconnect during a slow send turns the posted closed into
        // a no-op.
        val myGen = generation
        if (current.sendText(text)) return true
        // The link is aborted at once so it is not reused while the closure waits on the
        // scheduler.
        current.abort()
        // The reader thread will normally report this too; handle it here as
        // well as we got there first.
        scheduler.execute { closed(myGen, ABNORMAL, "send failed") }
        return false
    }

    // -- Receiving ------------------------------------------------------------

    private fun received(myGen: Int, text: String) {
        // Text from a superseded attempt is ignored and does not refresh the idle timer.
        if (myGen != generation) return
        lastReceivedAt = clock()
        // Text that is not a JSON object still counts as traffic for the idle check but is
        // otherwise dropped.
        val frame = try { parseJson(text) as? Map<*, *> } catch (_: Exception) { null } ?: return
        if (frame["type"] != "info") {
            events.onFrame(text, frame)
            return
        }
        when (frame["event"]) {
            "hello" -> {
                helloSeen = true
                (frame["viewers"] as? Number)?.let { events.onViewers(it.toInt()) }
                // helloSeen is already set, so a hello with a missing or invalid code still stops
                // the AUTO timeout, but onPaired is not called.
                val code = RelayEndpoint.normalizeCode(frame["code"] as? String) ?: return
                // Persist the relay's code when it differs from the saved one.
                if (code != codes.load()) codes.save(code)
                // reused is true only when the frame carries a boolean true.
                events.onPaired(code, frame["reused"] == true)
            }
            "viewers" -> events.onViewers((frame["count"] as? Number)?.toInt() ?: 0)
        }
    }

    /**
     * One relay connection behind the reconnect machinery: a WebSocket or
     * the HTTP-requests fallback.
     */
    private interface Link {
        /**
         * true for HTTP links, which are kept out of the idle watchdog and the WebSocket failure
         * count.
         */
        val http: Boolean
        fun sendText(text: String): Boolean
        fun close()
        fun abort()
    }

    private inner class WsLink(private val socket: WebSocket) : Link {
        override val http = false

        /**
         * Blocks for up to SEND_TIMEOUT_SECONDS; a timeout or error returns false, and write then
         * aborts the link.
         */
        override fun sendText(text: String): Boolean =
            try {
                synchronized(sendLock) {
                    socket.sendText(text, true).get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                }
                true
            } catch (e: Exception) {
                log("Relay send failed: ${rootMessage(e)}")
                false
            }

        override fun close() {
            try {
                // A failed graceful close falls back to abort, so the socket never stays
                // half-closed.
                synchronized(sendLock) { socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye") }
            } catch (_: Exception) {
                socket.abort()
            }
        }

        override fun abort() = socket.abort()
    }

    // Every call is forwarded unchanged to the HttpRelayLink.
    private class HttpLink(private val link: HttpRelayLink) : Link {
        override val http = true
        override fun sendText(text: String) = link.send(text)
        override fun close() = link.close()
        override fun abort() = link.abort()
    }

    // One handler per attempt, tagged with its generation. partial holds only that connection's
    // fragments.
    private inner class Handler(private val myGen: Int) : WebSocket.Listener {

        private val partial = StringBuilder()

        override fun onOpen(webSocket: WebSocket) {
            // The JDK client delivers one more callback per request(1); without it no message
            // would arrive.
            webSocket.request(1)
            scheduler.execute { opened(myGen, WsLink(webSocket)) }
        }

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            partial.append(data)
            // The limit counts characters across fragments. For example, 600000 plus 500000 aborts
            // on the second fragment, even if it is not the last.
            if (partial.length > MAX_INBOUND_CHARS) {
                partial.setLength(0)
                webSocket.abort()   // Not in the relay protocol. Treat as broken.
                // request is not called again, so nothing more is delivered on this socket.
                return null
            }
            if (last) {
                val text = partial.toString()
                // Cleared before received runs, so the next message starts empty.
                partial.setLength(0)
                received(myGen, text)
            }
            webSocket.request(1)
            return null
        }

        override fun onPing(webSocket: WebSocket, message: ByteBuffer): CompletionStage<*>? {
            // The pong is sent from a separate thread so the reader never
            // waits on a network write.
            if (myGen == generation) lastReceivedAt = clock()
            // The ping bytes are copied because the pong is sent after this callback returns.
            val payload = ByteBuffer.allocate(message.remaining()).also { it.put(message); it.flip() }
            webSocket.request(1)
            pongs.execute {
                // Same lock as sendText: a pong must not interleave bytes into a data frame.
                try {
                    synchronized(sendLock) {
                        webSocket.sendPong(payload).get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    }
                } catch (_: Exception) {
                    // Peer is gone; closed()/the watchdog will pick it up.
                }
            }
            return null
        }

        override fun onPong(webSocket: WebSocket, message: ByteBuffer): CompletionStage<*>? {
            if (myGen == generation) lastReceivedAt = clock()
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, code: Int, reason: String?): CompletionStage<*>? {
            // Posted like every other closure, so the scheduler thread decides whether to retry.
            scheduler.execute { closed(myGen, code, reason) }
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) {
            scheduler.execute { closed(myGen, ABNORMAL, rootMessage(error)) }
        }
    }

    companion object {
        /**
         * Close codes that closed handles specially: a rejected pairing code and a session taken
         * over by another client.
         */
        const val CODE_BAD_REQUEST = 4400
        const val CODE_REPLACED = 4409

        /**
         * The two transports in words the status line can show.
         */
        const val WEBSOCKET = "WebSocket"
        const val HTTP = "HTTP requests"

        /**
         * Used for every closure the code detects itself: errors, failed sends, idle and hello
         * timeouts.
         */
        private const val ABNORMAL = 1006

        /** TLS failures in a row before switching to ws:// (when plain is allowed). */
        private const val TLS_FALLBACK_AFTER = 2
        /**
         * WebSocket failures in a row before an AUTO bridge falls back to HTTP
         *  requests.
         */
        private const val WS_FAILURES_BEFORE_HTTP = 2
        private const val CONNECT_TIMEOUT_SECONDS = 10L
        private const val SEND_TIMEOUT_SECONDS = 10L
        /**
         * Watchdog period; the idle reconnect fires within this of <IDLE_LIMIT_MS>.
         */
        private const val WATCHDOG_SECONDS = 15L
        /**
         * Silence longer than this on an open WebSocket is treated as a dead connection.
         */
        private const val IDLE_LIMIT_MS = 60_000L
        /**
         * A connection open at least this long resets the backoff when it closes.
         */
        private const val STABLE_MS = 30_000L
        private const val REJECTED_RETRY_MS = 300L

        /**
         * How long a fresh WebSocket may stay without a hello before AUTO
         *  moves the session to HTTP requests.
         */
        private const val HELLO_TIMEOUT_MS = 8_000L
        /**
         * Largest inbound message accepted; a larger one aborts the
         * connection rather than being truncated.
         */
        private const val MAX_INBOUND_CHARS = 1_000_000

        /**
         * Does this failure belong to the secure connection, and so to the
         *  trust store rather than the network?
         */
        internal fun isTlsFailure(error: Throwable): Boolean {
            // Any of these three anywhere in the cause chain makes the failure count as TLS.
            fun matches(e: Throwable) =
                e is SSLException ||
                    e is CertificateException ||
                    e is CertPathValidatorException
            // The chain ends when a cause is null or refers to itself.
            return generateSequence(error) { it.cause.takeIf { cause -> cause !== it } }.any(::matches)
        }

        /** The embedded dev relay is loopback plain ws (port 8787); it speaks no HTTP. */
        internal fun isEmbeddedRelay(base: String): Boolean =
            RelayEndpoint.isLoopback(base) && (try { URI(base).port } catch (_: Exception) { -1 }) == 8787

        /** The deepest cause's message, which is where the real answer usually is. */
        internal fun rootMessage(error: Throwable): String {
            var current: Throwable = error
            // Stops at a null cause or a self-referencing one. If the deepest cause has no
            // message, its simple class name is returned instead.
            while (current.cause != null && current.cause !== current) current = current.cause!!
            return current.message ?: current.javaClass.simpleName
        }
    }
}
