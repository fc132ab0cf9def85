/*
 * Relay network check: the window opened from the pairing-code window's button
 * runs against the relay replacement, streams its log, ends with a verdict and recommendation, Copy
 * puts the report on the clipboard and Apply saves the transport and proxy and reconnects the
 * bridge; opened from the menu against an address where nothing listens, it ends with its own
 * failure verdict. Then the recommendation rule: HTTP requests when only HTTPS and long requests
 * pass, with the report saved and uploaded.
 */
package com.brinera.omf

import com.brinera.omf.omf_core_framework.feature.bridge.BridgeOptionHelper as O
import com.brinera.omf.omf_core_framework.feature.bridge.JsonUtil
import com.brinera.omf.omf_core_framework.feature.bridge.RelayBridge
import com.brinera.omf.omf_core_framework.feature.bridge.RelayMode
import com.brinera.omf.omf_core_framework.feature.bridge.RelayNetworkCheck
import com.brinera.omf.omf_core_framework.feature.bridge.RelayProxy
import com.brinera.omf.omf_core_framework.feature.bridge.RelayTransport
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import standin.relay.StandInRelay
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.net.InetSocketAddress
import javax.swing.JButton
import javax.swing.JTextArea

/**
 * Two tests drive the check windows through the bridge UI. The third calls RelayNetworkCheck
 * directly against a local HTTP server that answers only three paths.
 */
class NetworkCheckTest {
    /**
     * keep runs before and restore after every test, even a failing one, so settings changed by a
     * test such as Apply go through restore.
     */
    @BeforeEach fun keep() = BridgeKit.keep()
    @AfterEach fun restore() = BridgeKit.restore()

    /**
     * single() fails if no button, or more than one, carries the label.
     */
    private fun button(window: java.awt.Container, text: String) =
        BridgeKit.all(window).filterIsInstance<JButton>().single { it.text == text }

    @Test
    fun `Run against the relay replacement, Copy the report, Apply the recommendation`() {
        val relay = StandInRelay(0).start()
        try {
            // The test starts from the HTTP transport and the system proxy, so Apply must visibly
            // change both, to AUTO and NONE.
            val http = BridgeKit.settings(RelayMode.REMOTE, relay.url(), RelayTransport.HTTP).toMap() + (O.PROXY to RelayProxy.SYSTEM.label)
            // reconnect waits until the bridge reports being paired with this relay's URL.
            BridgeKit.reconnect(http.toList(), ready = BridgeKit.paired(relay.url()))
            BridgeKit.menu("Relay pairing code")
            val pairing = BridgeKit.dialog("Link Cameo to the guide")
            BridgeKit.click(pairing, "Network check")
            // The pairing window is disposed on the EDT before the check window is looked up by
            // its title.
            BridgeKit.edt { pairing.dispose() }
            val window = BridgeKit.dialog("Relay network check")
            try {
                BridgeKit.click(window, "Run the check")
                // The check may take up to 60 seconds to show the verdict label.
                BridgeKit.waitFor("verdict", 60) { BridgeKit.label(window) { it.contains("WebSocket gets through directly") } }
                val log = BridgeKit.edt { BridgeKit.all(window).filterIsInstance<JTextArea>().single().text }
                assertTrue(log.contains("-- No proxy: direct") && log.contains("WebSocket: open in") && log.contains("Long request: 200"), log)
                BridgeKit.waitLabel(window, "Report sent to the relay (")

                BridgeKit.click(window, "Copy the report")
                // The clipboard is read on the EDT, and the copied text must parse as the report
                // JSON.
                val copied = BridgeKit.edt { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String }
                val report = JsonUtil.parse(copied) as Map<*, *>
                assertEquals("WebSocket gets through directly", (report["recommendation"] as Map<*, *>)["title"])

                BridgeKit.click(window, "Apply the recommendation")
                assertEquals(RelayTransport.AUTO.label, BridgeKit.option(O.TRANSPORT))
                assertEquals(RelayProxy.NONE.label, BridgeKit.option(O.PROXY))
                // Apply reconnects the bridge, and the wait ends only when the snapshot is paired
                // with this relay over WebSocket.
                BridgeKit.waitFor("reconnected over WebSocket") {
                    RelayBridge.snapshot().takeIf { BridgeKit.paired(relay.url())(it) && it.transport == "WebSocket" }
                }
            } finally {
                BridgeKit.edt { window.dispose() }
            }
        } finally {
            relay.stop()
        }
    }

    @Test
    fun `from the menu against an address where nothing listens, the failure verdict`() {
        // The settings point at deadPort(), a port where nothing listens, so every probe fails.
        BridgeKit.options(BridgeKit.settings(RelayMode.REMOTE, "ws://127.0.0.1:${BridgeKit.deadPort()}"))
        BridgeKit.menu("Relay network check")
        val window = BridgeKit.dialog("Relay network check")
        try {
            BridgeKit.click(window, "Run the check")
            BridgeKit.waitLabel(window, "No way through found")
            BridgeKit.waitLabel(window, "Neither HTTPS nor WebSocket reaches the relay from this Java.")
            BridgeKit.waitLabel(window, "Report not sent.")
            // The failure verdict leaves nothing to apply, but the report can still be copied.
            assertFalse(BridgeKit.edt { button(window, "Apply the recommendation").isEnabled })
            assertTrue(BridgeKit.edt { button(window, "Copy the report").isEnabled })
        } finally {
            BridgeKit.edt { window.dispose() }
        }
    }

    @Test
    fun `recommends HTTP requests when WebSocket is refused but HTTPS and long requests pass`() {
        // Port 0 takes any free port, and a backlog of 0 leaves the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The server handles no WebSocket, so only plain HTTP requests can pass.
        server.createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/v1/diag/ping" -> """{"type":"pong"}"""
                "/v1/diag/long" -> """{"type":"long"}"""
                "/v1/diag/reports" -> """{"id":"H1"}"""
                else -> null
            }
            val bytes = (body ?: """{"error":"not-found"}""").toByteArray()
            // Any other path gets a 404 with a JSON error body. The declared length is the byte
            // count of the body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            TestHost.ensure()
            // The check gets the server's URL with a trailing slash, a callback that does nothing,
            // and JsonUtil::parse.
            val check = RelayNetworkCheck("http://127.0.0.1:${server.address.port}/", {}, JsonUtil::parse, "")
            // run returns its report only when the check ends, with no window involved.
            val report = check.run("test computer")
            val rec = report.recommendation!!
            assertEquals(listOf(RelayTransport.HTTP, RelayProxy.NONE, ""), listOf(rec.transport, rec.proxy, rec.manualProxy))
            assertEquals("Only HTTP requests get through directly", rec.title)
            // The report id comes from the "/v1/diag/reports" reply, and the saved file must hold
            // exactly the report JSON.
            assertEquals("H1", report.sentId)
            assertEquals(report.json, File(report.savedTo as String).readText())
        } finally {
            // The server is stopped with no delay, whether the checks passed or not.
            server.stop(0)
        }
    }
}
