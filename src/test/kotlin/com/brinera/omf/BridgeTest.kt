/*
 * Relay bridge: the bridge connects from the saved options to the relay
 * replacement (stubs/standin/relay), gets a six-letter code kept for the next start and announced
 * once; the "Relay pairing code" window (menu Webapp Relay) with status, code, viewers, mode switch,
 * URL editor and connect/disconnect; the local relay on 8787 (Local mode, and Auto after three failed
 * tries); a viewer joins the room, is counted, signals go both ways, allowed calls are answered and
 * others refused; the same over the HTTP-requests transport; a bad relay URL; a second plug-in taking
 * the code. Then the rules the jobs rest on: OutboundQueue, Backoff, RelayEndpoint, RpcDispatcher.
 */
package com.brinera.omf

import com.brinera.omf.omf_core_framework.OMFPlugin
import com.brinera.omf.omf_core_framework.feature.bridge.Backoff
import com.brinera.omf.omf_core_framework.feature.bridge.BridgeFeature
import com.brinera.omf.omf_core_framework.feature.bridge.BridgeOptionHelper as O
import com.brinera.omf.omf_core_framework.feature.bridge.JsonUtil
import com.brinera.omf.omf_core_framework.feature.bridge.OutboundQueue
import com.brinera.omf.omf_core_framework.feature.bridge.RelayBridge
import com.brinera.omf.omf_core_framework.feature.bridge.RelayConnection.Status
import com.brinera.omf.omf_core_framework.feature.bridge.RelayEndpoint
import com.brinera.omf.omf_core_framework.feature.bridge.RelayMode
import com.brinera.omf.omf_core_framework.feature.bridge.RelayProxy
import com.brinera.omf.omf_core_framework.feature.bridge.RelayTransport
import com.brinera.omf.omf_core_framework.feature.bridge.RpcDispatcher
import com.brinera.omf.omf_core_framework.feature.mcp.MCPHttpServer
import com.nomagic.magicdraw.actions.ActionsConfiguratorsManager
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.ui.notification.NotificationManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import standin.relay.StandInRelay
import java.awt.Component
import java.awt.Container
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.Window
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.SwingUtilities

/** Shared by the bridge tests: options, waits, a viewer, the relay menu and Swing lookups. */
object BridgeKit {
    /**
     * The option ids that keep() snapshots and restore() writes back; settings() sets all of them
     * except TRUST_WINDOWS, which is still saved and restored here.
     */
    private val ids = listOf(O.ENABLED, O.MODE, O.RELAY_URL, O.ALLOW_PLAIN, O.TRANSPORT, O.PROXY, O.PROXY_MANUAL, O.TRUST_WINDOWS)
    /**
     * Empty between tests; restore() applies it and then clears it, so a second restore() applies
     * an empty map.
     */
    private var saved: Map<String, Any?> = emptyMap()

    /**
     * Every option access goes through TestHost.ensure().plugin cast to OMFPlugin, so the cast
     * throws if that plugin is of another type.
     */
    fun group() = (TestHost.ensure().plugin as OMFPlugin).environmentOptionsGroup.get()
    /**
     * The !! makes an unknown property id fail at once, while a property whose value is null still
     * returns null.
     */
    fun option(id: String): Any? = group().getProperty(id)!!.value

    /** Keeps the bridge options to restore them after the test. */
    fun keep() { saved = ids.associateWith { option(it) } }
    /**
     * Restoring goes through options(), the same path the tests use to make the bridge reconnect
     * with new settings.
     */
    fun restore() { options(saved.toList()); saved = emptyMap() }

    /** Changes options as the Options dialog's OK does. */
    fun options(values: List<Pair<String, Any?>>) =
        Application.getInstance().environmentOptions.applyChanges(group().getID(), values.toMap())

    /**
     * A full relay setup: enabled, the mode and transport by their labels, plain connections
     * refused, no proxy and an empty manual proxy; the transport defaults to WebSocket.
     */
    fun settings(mode: RelayMode, url: String, transport: RelayTransport = RelayTransport.WEBSOCKET) = listOf(
        O.ENABLED to true, O.MODE to mode.label, O.RELAY_URL to url, O.ALLOW_PLAIN to false,
        O.TRANSPORT to transport.label, O.PROXY to RelayProxy.NONE.label, O.PROXY_MANUAL to "",
    )

    /** Applies [values] and waits for a new connection that satisfies [ready]. */
    fun reconnect(values: List<Pair<String, Any?>>, seconds: Long = 20, ready: (RelayBridge.Snapshot) -> Boolean): RelayBridge.Snapshot {
        // Set once any status other than CONNECTED is seen, so a snapshot still CONNECTED from the
        // previous settings cannot satisfy the wait; only a link that dropped and came back
        // counts.
        val fresh = AtomicBoolean()
        val listener = RelayBridge.Listener { if (it.status != Status.CONNECTED) fresh.set(true) }
        // Registered before the options change, so the drop that follows it cannot be missed.
        RelayBridge.addListener(listener)
        try {
            options(values)
            // Both conditions are checked on each poll; until the link has dropped once, the ready
            // predicate is not even consulted.
            return waitFor("bridge ready", seconds) { RelayBridge.snapshot().takeIf { fresh.get() && ready(it) } }
        } finally {
            // Removed in finally so a timed-out wait does not leave a listener behind for later
            // tests.
            RelayBridge.removeListener(listener)
        }
    }

    /** Paired with [url] over a live link. */
    fun paired(url: String): (RelayBridge.Snapshot) -> Boolean = { it.status == Status.CONNECTED && it.code != null && it.relayUrl == url }

    /** Polls [probe] until it gives a value, at most [seconds]. */
    fun <T : Any> waitFor(what: String, seconds: Long = 20, probe: () -> T?): T {
        // With the default 20 seconds the deadline is now plus 20000 ms, which is about 200 probes
        // at 100 ms apart.
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // The probe runs before the deadline check, so it is tried at least once even with
            // zero seconds.
            probe()?.let { return it }
            // The message carries the bridge snapshot at the moment of failure, to show which
            // state it was stuck in.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what; bridge ${RelayBridge.snapshot()}")
            Thread.sleep(100)
        }
    }

    /** A port where nothing listens. */
    fun deadPort(): Int = ServerSocket(0).use { it.localPort }

    /** Runs the Webapp Relay menu entry [name] as a click does. */
    fun menu(name: String) {
        // single() fails when the category or the entry is missing or appears more than once.
        val action = ActionsConfiguratorsManager.getInstance().mainMenuActions().getCategories()
            .single { it.getName() == "Webapp Relay" }.getActions().single { it.getName() == name }
        // Runs the action on the event thread with a null event and blocks until it returns.
        SwingUtilities.invokeAndWait { action.actionPerformed(null) }
    }

    fun <T> edt(block: () -> T): T {
        // The result is carried out of the Runnable through this local; the unchecked cast lets T
        // be nullable when block returns null.
        var out: T? = null
        // SwingUtilities.invokeAndWait throws when called from the event thread itself, so edt
        // must not be nested inside another edt block.
        SwingUtilities.invokeAndWait { out = block() }
        @Suppress("UNCHECKED_CAST") return out as T
    }

    /**
     * Each probe reads the window list on the event thread; only a showing JDialog with exactly
     * this title matches, polled for up to 20 seconds.
     */
    fun dialog(title: String): JDialog = waitFor("window $title") {
        edt { Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == title } }
    }

    /**
     * Pre-order: root first, then each child's subtree in component order.
     */
    fun all(root: Component): List<Component> =
        listOf(root) + ((root as? Container)?.components?.flatMap { all(it) } ?: emptyList())

    /**
     * A null label text is passed to the predicate as an empty string, and hidden labels are
     * skipped.
     */
    fun label(root: Container, text: (String) -> Boolean): JLabel? =
        edt { all(root).filterIsInstance<JLabel>().firstOrNull { it.isShowing && text(it.text ?: "") } }

    /**
     * Matches by substring, so a label only has to contain the text.
     */
    fun waitLabel(root: Container, text: String): JLabel = waitFor("label '$text'") { label(root) { it.contains(text) } }

    /**
     * first() throws when no showing button matches; doClick runs on the event thread, so the
     * button's listeners have run before this returns.
     */
    fun click(root: Container, pick: (AbstractButton) -> Boolean) = edt {
        all(root).filterIsInstance<AbstractButton>().first { it.isShowing && pick(it) }.doClick()
    }

    /**
     * Matches the exact button text, not a substring.
     */
    fun click(root: Container, text: String) = click(root) { it.text == text }
}

/** A viewer on the relay: a WebSocket client of /v1/room/<CODE>. */
class Viewer(url: String) : WebSocket.Listener {
    /**
     * Whole messages parsed as JSON objects, in arrival order; partial collects the fragments of
     * the message being received.
     */
    private val frames = LinkedBlockingQueue<Map<*, *>>()
    private val partial = StringBuilder()
    /**
     * The handshake happens in the constructor and waits at most 10 seconds, so an unreachable
     * relay fails the construction.
     */
    private val socket: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url), this).get(10, TimeUnit.SECONDS)

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        // The text is copied here, which is why returning null below, letting the client reuse
        // data at once, is acceptable.
        partial.append(data)
        // On the last fragment the full text is parsed, the buffer reset and the result queued; a
        // JSON message that is not an object fails the cast.
        if (last) frames.add(JsonUtil.parse(partial.toString()).also { partial.setLength(0) } as Map<*, *>)
        // java.net.http.WebSocket delivers one more message per request, so without this the
        // viewer would stop receiving after the first.
        webSocket.request(1)
        return null
    }

    /**
     * Sends one complete text message and waits at most 10 seconds for it to go out.
     */
    fun send(json: String) { socket.sendText(json, true).get(10, TimeUnit.SECONDS) }

    /** The next frame that [pick] accepts, within 15 s. */
    fun next(pick: (Map<*, *>) -> Boolean): Map<*, *> {
        // One 15-second deadline covers every skipped frame, not each poll.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Once the deadline has passed the timeout is negative and poll returns null at once
            // if the queue is empty, ending the wait.
            val frame = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: throw AssertionError("no frame came")
            // Frames that pick rejects are dropped for good, so a later next() cannot see them.
            if (pick(frame)) return frame
        }
    }

    /**
     * abort closes the socket without the closing handshake, so the relay just sees the connection
     * drop.
     */
    fun close() = socket.abort()
}

class BridgeTest {
    /**
     * Each test gets the bridge options back as they were, whatever it changed.
     */
    @BeforeEach fun keep() = BridgeKit.keep()
    @AfterEach fun restore() = BridgeKit.restore()

    /**
     * Read on each use; File throws if the standin.home property is not set.
     */
    private val home get() = File(System.getProperty("standin.home"))

    @Test
    fun `pairs from the saved options, keeps the code for the next start, announces it once`() {
        val relay = StandInRelay(0).start()
        try {
            BridgeKit.reconnect(BridgeKit.settings(RelayMode.REMOTE, relay.url()), ready = BridgeKit.paired(relay.url()))
            val feature = (TestHost.ensure().plugin as OMFPlugin).features.filterIsInstance<BridgeFeature>().single()
            val saved = File(home, "omf-relay-pairing-code.txt")
            // A start without a saved code: the relay gives a new one, saved and announced.
            RelayBridge.shutdown()
            // The delete succeeding also proves the first pairing wrote the file.
            assertTrue(saved.delete())
            RelayBridge.start(O(feature))
            // takeIf then ?.code stays null until the status is CONNECTED and a code is known, so
            // waitFor keeps polling.
            val code = BridgeKit.waitFor("paired") { RelayBridge.snapshot().takeIf { it.status == Status.CONNECTED }?.code }
            // The code is six upper-case letters, such as ABCDEF.
            assertTrue(code.matches(Regex("[A-Z]{6}")), code)
            assertEquals(code, saved.readText().trim())
            // Finds notifications by a title built from this code, so notifications for other
            // codes are not counted.
            fun announced() = NotificationManager.getInstance().getShownNotifications().filter { it.title == "Relay pairing code: $code" }
            val shown = BridgeKit.waitFor("notification") { announced().firstOrNull() }
            assertTrue(shown.details!!.contains("Webapp Relay > Relay pairing code"), shown.details)
            // The next start asks the relay for the saved code, and it is not announced again.
            RelayBridge.shutdown()
            RelayBridge.start(O(feature))
            BridgeKit.waitFor("same code after restart") { RelayBridge.snapshot().takeIf { it.status == Status.CONNECTED && it.code == code } }
            // Gives a late second notification time to appear before the count is checked.
            Thread.sleep(300)
            assertEquals(1, announced().size)
        } finally {
            relay.stop()
        }
    }

    /** A viewer joins [base]'s room [code]: counted, signals both ways, an allowed call answered, another refused. */
    private fun viewerSession(base: String, code: String) {
        // The project name carries System.nanoTime() so each session works in a new project.
        Mcp.call("project", "createSysML", mapOf("name" to "Relay${System.nanoTime()}", "async" to false))
        val root = Mcp.obj("model", "getRoot")["id"]
        // A unique block name, so the name lookup below can only find this block.
        val name = "Relayed${System.nanoTime()}"
        val id = Mcp.obj("factory", "SysMLFactory.createBlock", Mcp.ref(root), name)["id"]
        val inbound = CopyOnWriteArrayList<String>()
        // Collects the signals the bridge receives from viewers.
        RelayBridge.inboundSignalHandler = { inbound.add(it) }
        val viewer = Viewer(RelayEndpoint.roomUrl(base, code))
        try {
            BridgeKit.waitFor("viewer counted") { RelayBridge.snapshot().viewers.takeIf { it == 1 } }
            // The viewer must get a frame carrying the signal name and the id s1.
            RelayBridge.publishSignal("lamp-on", "s1", 1L)
            assertEquals("s1", viewer.next { it["signal"] == "lamp-on" }["id"])
            viewer.send("""{"signal":"press","id":"v1"}""")
            BridgeKit.waitFor("signal in") { inbound.firstOrNull { it.contains("press") } }
            // The reply is matched by res equal to the request's req, here "1".
            viewer.send("""{"req":"1","category":"model","name":"getElementsByName","args":["$name"]}""")
            val answer = viewer.next { it["res"] == "1" }
            assertEquals(true, answer["ok"], answer.toString())
            // The reply's result, turned to JSON, must contain the new block's id.
            assertTrue(MCPHttpServer.toJson(answer["result"]).contains(id as String), answer.toString())
            // A call outside the allowed set is refused with unknown-method rather than run.
            viewer.send("""{"req":"2","category":"project","name":"close","args":[]}""")
            assertEquals("unknown-method", viewer.next { it["res"] == "2" }["error"])
        } finally {
            viewer.close()
            // Cleared so signals from later tests are not collected into this list.
            RelayBridge.inboundSignalHandler = null
        }
        // The count has to fall back to zero, so the next session starts with no viewer.
        BridgeKit.waitFor("viewer gone") { RelayBridge.snapshot().viewers.takeIf { it == 0 } }
    }

    @Test
    fun `Local mode runs the relay on 8787 and serves a viewer`() {
        val local = "ws://127.0.0.1:8787"
        // The configured URL points at a dead port, yet pairing is expected on 8787, so Local mode
        // does not use that URL.
        val s = BridgeKit.reconnect(BridgeKit.settings(RelayMode.LOCAL, "ws://127.0.0.1:${BridgeKit.deadPort()}"), ready = BridgeKit.paired(local))
        assertTrue(s.usingLocal)
        viewerSession(local, s.code!!)
    }

    @Test
    fun `Auto falls back to the local relay after three failed tries`() {
        val dead = "ws://127.0.0.1:${BridgeKit.deadPort()}"
        val seen = CopyOnWriteArrayList<Status>()
        // Records every status change, to count the retries made before the fallback.
        val listener = RelayBridge.Listener { seen.add(it.status) }
        RelayBridge.addListener(listener)
        try {
            // A 40-second wait leaves room for three failed tries and their back-off delays before
            // the local relay takes over.
            val s = BridgeKit.reconnect(BridgeKit.settings(RelayMode.AUTO, dead, RelayTransport.AUTO), 40, BridgeKit.paired("ws://127.0.0.1:8787"))
            assertTrue(s.usingLocal && s.mode == RelayMode.AUTO)
            // At least three WAITING_TO_RETRY states must have been seen before the link to the
            // local relay.
            assertTrue(seen.count { it == Status.WAITING_TO_RETRY } >= 3, seen.toString())
        } finally {
            RelayBridge.removeListener(listener)
        }
    }

    @Test
    fun `the HTTP-requests transport against the relay replacement serves a viewer`() {
        val relay = StandInRelay(0).start()
        try {
            val s = BridgeKit.reconnect(BridgeKit.settings(RelayMode.REMOTE, relay.url(), RelayTransport.HTTP), ready = BridgeKit.paired(relay.url()))
            // The snapshot names the transport in use by this label.
            assertEquals("HTTP requests", s.transport)
            viewerSession(relay.url(), s.code!!)
        } finally {
            relay.stop()
        }
    }

    @Test
    fun `a bad relay URL answers the code's own message, another plug-in taking the code is told`() {
        val relay = StandInRelay(0).start()
        try {
            // No ready argument is passed, so the trailing lambda is the predicate: the bridge
            // must go DISABLED.
            val bad = BridgeKit.reconnect(BridgeKit.settings(RelayMode.REMOTE, "relay here please")) { it.status == Status.DISABLED }
            assertEquals("The relay address is missing or invalid", bad.detail)
            val code = BridgeKit.reconnect(BridgeKit.settings(RelayMode.REMOTE, relay.url()), ready = BridgeKit.paired(relay.url())).code!!
            // A second client on the plug-in endpoint with the same code takes the room over.
            val thief = Viewer(RelayEndpoint.pluginUrl(relay.url(), code))
            BridgeKit.waitFor("replaced") { RelayBridge.snapshot().status.takeIf { it == Status.REPLACED } }
            thief.close()
            // After the other client leaves, an explicit connect gets the same code back.
            RelayBridge.connect()
            BridgeKit.waitFor("taken back") { RelayBridge.snapshot().takeIf { it.status == Status.CONNECTED && it.code == code } }
        } finally {
            relay.stop()
        }
    }

    @Test
    fun `the Relay pairing code window`() {
        val relay = StandInRelay(0).start()
        try {
            val code = BridgeKit.reconnect(BridgeKit.settings(RelayMode.REMOTE, relay.url()), ready = BridgeKit.paired(relay.url())).code!!
            BridgeKit.menu("Relay pairing code")
            val window = BridgeKit.dialog("Link Cameo to the guide")
            try {
                BridgeKit.waitLabel(window, "Connected")
                // The window shows the code with spaces between its letters: ABCDEF appears as A B
                // C D E F.
                BridgeKit.waitLabel(window, code.toCharArray().joinToString(" "))
                BridgeKit.waitLabel(window, "No guide follows this Cameo yet")
                BridgeKit.click(window) { it.toolTipText == "Copy the code" }
                // The clipboard is read on the event thread and must hold the bare code.
                assertEquals(code, BridgeKit.edt { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) })
                val viewer = Viewer(RelayEndpoint.roomUrl(relay.url(), code))
                BridgeKit.waitLabel(window, "1 guide follows this Cameo")
                viewer.close()

                // The URL editor: a bad address is refused with the code's message, a good one is saved and followed.
                BridgeKit.click(window) { it.toolTipText == "Change the address of the online relay" }
                // Exactly one text field is showing once the address editor is open.
                val field = BridgeKit.edt { BridgeKit.all(window).filterIsInstance<JTextField>().single { it.isShowing } }
                BridgeKit.edt { field.text = "not a relay" }
                BridgeKit.click(window, "Save")
                BridgeKit.waitLabel(window, "Not a relay address")
                // A refused address leaves the saved URL option unchanged.
                assertEquals(relay.url(), BridgeKit.option(O.RELAY_URL))
                // A new path on the same relay, which the bridge must follow after saving.
                val moved = relay.url() + "/relay"
                BridgeKit.edt { field.text = moved }
                BridgeKit.click(window, "Save")
                assertEquals(moved, BridgeKit.option(O.RELAY_URL))
                BridgeKit.waitFor("moved") { RelayBridge.snapshot().takeIf(BridgeKit.paired(moved)) }
                BridgeKit.waitLabel(window, moved)

                // The mode switch.
                BridgeKit.click(window, "This computer")
                assertEquals(RelayMode.LOCAL.label, BridgeKit.option(O.MODE))
                BridgeKit.waitLabel(window, "Inside this Cameo:  ws://127.0.0.1:8787")
                BridgeKit.waitFor("local") { RelayBridge.snapshot().takeIf(BridgeKit.paired("ws://127.0.0.1:8787")) }
                // Switching back to REMOTE reconnects to the address saved just before.
                BridgeKit.click(window, "Online")
                assertEquals(RelayMode.REMOTE.label, BridgeKit.option(O.MODE))
                BridgeKit.waitFor("online") { RelayBridge.snapshot().takeIf(BridgeKit.paired(moved)) }

                // Disconnect and connect.
                BridgeKit.waitLabel(window, "Connected")
                BridgeKit.click(window, "Disconnect")
                BridgeKit.waitLabel(window, "Not connected")
                BridgeKit.click(window, "Connect")
                BridgeKit.waitLabel(window, "Connected")
                BridgeKit.waitFor("connected") { RelayBridge.snapshot().takeIf(BridgeKit.paired(moved)) }
            } finally {
                // Disposed on the event thread, even when an assertion above fails.
                BridgeKit.edt { window.dispose() }
            }
        } finally {
            relay.stop()
        }
    }

    @Test
    fun `OutboundQueue sends controls before signals, only while ready, and keeps a frame whose send failed`() {
        val sent = LinkedBlockingQueue<String>()
        val failNext = AtomicBoolean(true)
        // The send function fails the first call (the && stops before recording it) and records
        // every later frame; maxSignals = 2 keeps at most two signals queued.
        val queue = OutboundQueue("test-writer", { frame -> !failNext.getAndSet(false) && sent.add(frame) }, maxSignals = 2)
        queue.start()
        // Three signals into a queue of two: the test expects s1 to be dropped and s2 and s3 kept.
        queue.offerSignal("s1"); queue.offerSignal("s2"); queue.offerSignal("s3")
        queue.offerControl("c1")
        // Nothing goes out before the queue is marked ready.
        assertNull(sent.poll(200, TimeUnit.MILLISECONDS))
        queue.setReady(true)
        // The first send fails, and no frame arrives until ready is set again.
        assertNull(sent.poll(300, TimeUnit.MILLISECONDS))
        queue.setReady(true)
        // The control frame goes first, then the signals in their order.
        assertEquals(listOf("c1", "s2", "s3"), List(3) { sent.poll(5, TimeUnit.SECONDS) })
        queue.close()
    }

    @Test
    fun `Backoff starts short, never decreases and is capped`() {
        // Delays for attempts 0 to 50.
        val delays = (0..50).map { Backoff.delayMs(it) }
        assertTrue(delays.first() <= 2_000)
        // The list equals its sorted copy only when no delay is smaller than the one before it.
        assertEquals(delays.sorted(), delays)
        // The delay at attempt 50 equals the one for Int.MAX_VALUE, so the cap is reached by then
        // and huge attempt numbers don't overflow.
        assertEquals(delays.last(), Backoff.delayMs(Int.MAX_VALUE))
    }

    @Test
    fun `RelayEndpoint normalises addresses and codes`() {
        // https becomes wss, while spaces, the trailing slash and the query are dropped.
        assertEquals("wss://relay.example.org/relay", RelayEndpoint.normalizeBase(" https://relay.example.org/relay/?x=1 "))
        assertEquals("ws://127.0.0.1:8787", RelayEndpoint.normalizeBase("http://127.0.0.1:8787/"))
        // An address without a scheme, or with a scheme other than http(s)/ws(s), gives null.
        assertNull(RelayEndpoint.normalizeBase("relay.example.org"))
        assertNull(RelayEndpoint.normalizeBase("ftp://relay.example.org"))
        // Letters are upper-cased, and hyphens and spaces are removed.
        assertEquals("ABCDEF", RelayEndpoint.normalizeCode(" ab-cd ef "))
        // A digit makes the code invalid.
        assertNull(RelayEndpoint.normalizeCode("ABCDE1"))
    }

    @Test
    fun `RpcDispatcher answers allowed calls in JSON and refuses the rest`() {
        val calls = CopyOnWriteArrayList<String>()
        val rpc = RpcDispatcher({ c, n, a -> calls.add("$c/$n$a"); if (n.equals("getElementsByName", true)) mapOf("ok" to true, "result" to listOf(a.single())) else error("boom") },
            {}, MCPHttpServer::toJson)
        fun answer(frame: String) = rpc.answer(JsonUtil.parse(frame) as Map<*, *>)?.let { JsonUtil.parse(it) as Map<*, *> }
        assertEquals(mapOf("res" to "1", "ok" to true, "result" to listOf("x")),
            answer("""{"req":"1","category":"Model","name":"GETELEMENTSBYNAME","args":["x"]}"""))
        // A call that is not allowed is refused without invoking anything, as the call log at the
        // end shows.
        assertEquals("unknown-method", answer("""{"req":"2","category":"project","name":"close"}""")!!["error"])
        // args given as a string rather than a list is refused before invoking.
        assertEquals("bad-args", answer("""{"req":"3","category":"model","name":"getElementsByName","args":"x"}""")!!["error"])
        // An exception from the invoker becomes an "internal: " error carrying its message.
        assertEquals("internal: boom", answer("""{"req":"4","category":"model","name":"getByQualifiedName","args":[]}""")!!["error"])
        // A frame without req gets no answer at all.
        assertNull(answer("""{"category":"model","name":"getElementsByName"}"""))
        // Only the two calls that passed the checks reached the invoker.
        assertEquals(listOf("Model/GETELEMENTSBYNAME[x]", "model/getByQualifiedName[]"), calls)
    }
}
