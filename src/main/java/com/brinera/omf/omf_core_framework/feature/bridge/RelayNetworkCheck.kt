/*
 * Checks how this computer reaches the relay, for the network check window. For each way out
 * (direct, the proxy Windows uses when on Windows, Java's default, and the manual proxy when one
 * is set) it probes, with its own HttpClient built by RelayNet:
 *   - HTTPS:  GET <site>/v1/diag/ping, with the issuer of the relay's certificate (a proxy that
 *             inspects TLS shows up as an unexpected issuer);
 *   - WebSocket: <base>/v1/diag/ws, a diagnostic socket that sends {"type":"hello"}, then
 *             {"type":"tick"} frames, and answers the text ping with {"type":"echo"};
 *   - long requests: GET <site>/v1/diag/long?ms=6000, which the relay holds before answering, as
 *             the HTTP-requests transport's polls are held.
 * The best working way becomes the recommendation (WebSocket before HTTP requests only, then the
 * order above). The report is saved as JSON under the host's user home and uploaded to
 * POST <site>/v1/diag/reports, which answers {"id":...}. <site> is the relay base with http(s).
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import com.brinera.omf.omf_core_framework.feature.mcp.MCPHttpServer
import com.nomagic.magicdraw.core.Application
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * One network check against [relay] (a relay address as typed; normalized here). [log] receives
 * the technical lines as they come; [parseJson] reads the relay's JSON; [manualProxy] is the saved
 * manual proxy (`host:port`), probed when it parses.
 */
class RelayNetworkCheck(
    private val relay: String,
    private val log: (String) -> Unit,
    val parseJson: (String) -> Any?,
    private val manualProxy: String,
) {
    /** The way through to apply: the transport and proxy settings, with a title and text for people. */
    data class Recommendation(
        val title: String,
        val text: String,
        val transport: RelayTransport,
        val proxy: RelayProxy,
        val manualProxy: String,
    )

    /**
     * A finished check: the recommendation (null when nothing gets through), the whole report as
     * JSON, the id the relay gave the uploaded report (null when not sent) and the local file it
     * was saved in (null when not saved).
     */
    class Report(
        val recommendation: Recommendation?,
        val json: String,
        val sentId: Any?,
        val savedTo: Any?,
    )

    /** One way out to the relay. */
    private class Route(val proxy: RelayProxy, val config: RelayNet.Config, val via: String)

    /** Milliseconds elapsed since [t0], a System.nanoTime() stamp. */
    fun msValue(t0: Long): Long = (System.nanoTime() - t0) / 1_000_000

    /** Runs every probe (about 10 s per way that works), saves and uploads the report; [label] names this computer in it. */
    fun run(label: String): Report {
        val base = RelayEndpoint.normalizeBase(relay)
            ?: throw IllegalArgumentException("Not a relay address: $relay")
        val site = base.replaceFirst(Regex("^ws"), "http")
        log("Relay network check of \"$label\" against $base")
        log("Java ${System.getProperty("java.version")} on ${System.getProperty("os.name")} ${System.getProperty("os.version")}")
        val results = routes(site).map { probe(it, base, site) }
        val recommendation = recommend(results)
        log("Verdict: ${recommendation?.title ?: "no way through"}")
        val json = MCPHttpServer.toJson(linkedMapOf(
            "label" to label,
            "relay" to base,
            "time" to LocalDateTime.now().toString(),
            "java" to System.getProperty("java.version"),
            "os" to "${System.getProperty("os.name")} ${System.getProperty("os.version")}",
            "routes" to results.map { it.second },
            "recommendation" to recommendation?.let {
                linkedMapOf("title" to it.title, "text" to it.text, "transport" to it.transport.name,
                    "proxy" to it.proxy.name, "manualProxy" to it.manualProxy)
            },
        ))
        val savedTo = save(json)
        val sentId = upload(results, site, json)
        return Report(recommendation, json, sentId, savedTo)
    }

    /** The ways out: direct, Windows' proxy (on Windows), Java's default, and the manual proxy when set. */
    private fun routes(site: String): List<Route> {
        val routes = mutableListOf(Route(RelayProxy.NONE, RelayNet.Config(RelayProxy.NONE), "direct"))
        RelayNet.readWindowsProxy()?.let { w ->
            log("Windows proxy: enabled ${w.enabled}, server ${w.server ?: "none"}, PAC ${w.pacUrl ?: "none"}, " +
                "auto-detect ${w.autoDetect}, bypass ${w.bypass ?: "none"}")
            w.pacUrl?.let { pac ->
                val text = fetchPac(pac)
                log(if (text == null) "PAC file $pac: not readable"
                    else "PAC file $pac: " + RelayNet.pacProxies(text).joinToString(transform = HostPortText).ifEmpty { "no PROXY" })
            }
            RelayNet.winHttpProxy()?.let { log("WinHTTP proxy: $it") }
            val config = RelayNet.Config(RelayProxy.WINDOWS)
            routes += Route(RelayProxy.WINDOWS, config, RelayNet.selector(config).toString())
        }
        val java = RelayNet.Config(RelayProxy.SYSTEM)
        routes += Route(RelayProxy.SYSTEM, java, RelayNet.selector(java).select(URI.create(site)).joinToString())
        if (RelayNet.parseHostPort(manualProxy) != null) {
            routes += Route(RelayProxy.MANUAL, RelayNet.Config(RelayProxy.MANUAL, manualProxy), manualProxy)
        }
        return routes
    }

    /** Probes one way out: HTTPS first; WebSocket and the long request only when HTTPS reaches the relay. */
    private fun probe(route: Route, base: String, site: String): Pair<Route, Map<String, Any?>> {
        log("-- ${route.proxy.label}: ${route.via}")
        val client = RelayNet.client(route.config, Duration.ofSeconds(8))
        val https = probeHttps(client, site)
        val reached = https["ok"] == true
        if (!reached) log("   WebSocket and long requests skipped: the relay is not reached this way")
        return route to linkedMapOf(
            "proxy" to route.proxy.name,
            "via" to route.via,
            "https" to https,
            "websocket" to if (reached) probeWebSocket(client, base) else null,
            "long" to if (reached) probeLong(client, site) else null,
        )
    }

    /** GET <site>/v1/diag/ping: status, time, and the certificate issuer on https. */
    private fun probeHttps(client: HttpClient, site: String): Map<String, Any?> {
        val t0 = System.nanoTime()
        return try {
            val response = client.send(
                HttpRequest.newBuilder(URI.create("$site/v1/diag/ping")).timeout(Duration.ofSeconds(10)).GET().build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            val issuer = response.sslSession().map {
                try { PeerCertificateIssuer(it) } catch (_: Exception) { null }
            }.orElse(null)
            val ok = response.statusCode() in 200..299
            log("   ${site.substringBefore(':').uppercase()}: ${response.statusCode()} in ${msValue(t0)} ms" +
                (issuer?.let { ", certificate issued by $it" } ?: ""))
            linkedMapOf("ok" to ok, "status" to response.statusCode(), "ms" to msValue(t0), "issuer" to issuer)
        } catch (e: Exception) {
            log("   ${site.substringBefore(':').uppercase()}: failed after ${msValue(t0)} ms: ${RelayConnection.rootMessage(e)}")
            linkedMapOf("ok" to false, "ms" to msValue(t0), "error" to RelayConnection.rootMessage(e))
        }
    }

    /** The diagnostic WebSocket: open, hello, one echo, ticks counted for a few seconds. */
    private fun probeWebSocket(client: HttpClient, base: String): Map<String, Any?> {
        val t0 = System.nanoTime()
        val openMs = AtomicLong(-1)
        val helloMs = AtomicLong(-1)
        val sentAt = AtomicLong(0)
        val ticks = AtomicInteger(0)
        val echoMs = AtomicLong(-1)
        val closeInfo = AtomicReference<String?>()
        val closed = CountDownLatch(1)
        val listener = RelayNetworkCheckWsListener(openMs, this, t0, helloMs, sentAt, ticks, echoMs, closeInfo, closed)
        val socket = try {
            client.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(8))
                .buildAsync(URI.create("$base/v1/diag/ws"), listener).get(10, TimeUnit.SECONDS)
        } catch (e: Exception) {
            closeInfo.set(RelayConnection.rootMessage(e))
            null
        }
        if (socket != null) {
            // Listens a few seconds for the ticks, unless the relay or the network ends it first.
            closed.await(WS_LISTEN_MS, TimeUnit.MILLISECONDS)
            try { socket.sendClose(1000, "check done") } catch (_: Exception) { socket.abort() }
        }
        val ok = helloMs.get() >= 0 && echoMs.get() >= 0
        log("   WebSocket: " + if (socket == null) "failed: ${closeInfo.get()}" else
            "open in ${openMs.get()} ms, hello in ${helloMs.get()} ms, echo in ${echoMs.get()} ms, ${ticks.get()} ticks" +
                (closeInfo.get()?.let { ", closed: $it" } ?: ""))
        return linkedMapOf("ok" to ok, "openMs" to openMs.get(), "helloMs" to helloMs.get(), "echoMs" to echoMs.get(),
            "ticks" to ticks.get(), "closed" to closeInfo.get())
    }

    /** GET <site>/v1/diag/long: a request the relay holds for [LONG_MS] before answering. */
    private fun probeLong(client: HttpClient, site: String): Map<String, Any?> {
        val t0 = System.nanoTime()
        return try {
            val response = client.send(
                HttpRequest.newBuilder(URI.create("$site/v1/diag/long?ms=$LONG_MS"))
                    .timeout(Duration.ofMillis(LONG_MS + 10_000)).GET().build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            val answer = try { parseJson(response.body()) as? Map<*, *> } catch (_: Exception) { null }
            val ok = response.statusCode() == 200 && answer?.get("type") == "long"
            log("   Long request: ${response.statusCode()} after ${msValue(t0)} ms" + if (ok) "" else " (not the relay's answer)")
            linkedMapOf("ok" to ok, "status" to response.statusCode(), "ms" to msValue(t0))
        } catch (e: Exception) {
            log("   Long request: failed after ${msValue(t0)} ms: ${RelayConnection.rootMessage(e)}")
            linkedMapOf("ok" to false, "ms" to msValue(t0), "error" to RelayConnection.rootMessage(e))
        }
    }

    /** WebSocket through the first way where it works, else HTTP requests where HTTPS and long requests work. */
    private fun recommend(results: List<Pair<Route, Map<String, Any?>>>): Recommendation? {
        fun ok(result: Map<String, Any?>, probe: String) = (result[probe] as? Map<*, *>)?.get("ok") == true
        fun way(route: Route) = if (route.proxy == RelayProxy.NONE) "directly" else "through ${route.proxy.label.lowercase()}"
        fun manual(route: Route) = if (route.proxy == RelayProxy.MANUAL) manualProxy else ""
        fun issuer(result: Map<String, Any?>) =
            ((result["https"] as? Map<*, *>)?.get("issuer") as? String)?.let { " The relay's certificate is issued by $it." } ?: ""
        results.firstOrNull { ok(it.second, "websocket") }?.let { (route, result) ->
            return Recommendation(
                "WebSocket gets through ${way(route)}",
                "The relay answers over WebSocket ${way(route)}; HTTP requests stay as the fallback." + issuer(result),
                RelayTransport.AUTO, route.proxy, manual(route),
            )
        }
        results.firstOrNull { ok(it.second, "https") && ok(it.second, "long") }?.let { (route, result) ->
            return Recommendation(
                "Only HTTP requests get through ${way(route)}",
                "WebSocket is refused on the way to the relay, but HTTPS and long requests pass: use HTTP requests." + issuer(result),
                RelayTransport.HTTP, route.proxy, manual(route),
            )
        }
        return null
    }

    /** Saves the report under the host's user home; the file's path, or null when it could not be written. */
    private fun save(json: String): String? = try {
        val dir = File(Application.environment().getUserHomeDirectory().toString(), "omf-relay-checks")
        dir.mkdirs()
        val file = File(dir, "check-${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))}.json")
        file.writeText(json)
        file.path
    } catch (e: Exception) {
        log("Report not saved: ${e.message}")
        null
    }

    /** Uploads the report through the first way that reached the relay; the relay's id for it, or null. */
    private fun upload(results: List<Pair<Route, Map<String, Any?>>>, site: String, json: String): Any? {
        val route = results.firstOrNull { (it.second["https"] as? Map<*, *>)?.get("ok") == true }?.first ?: return null
        return try {
            val response = RelayNet.client(route.config, Duration.ofSeconds(8)).send(
                HttpRequest.newBuilder(URI.create("$site/v1/diag/reports")).timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            val id = (parseJson(response.body()) as? Map<*, *>)?.get("id")
            log(if (response.statusCode() == 200 && id != null) "Report sent to the relay: $id" else "Report not taken: HTTP ${response.statusCode()}")
            id.takeIf { response.statusCode() == 200 }
        } catch (e: Exception) {
            log("Report not sent: ${RelayConnection.rootMessage(e)}")
            null
        }
    }

    /** Reads the PAC file directly (no proxy), as Windows would; null when it cannot. */
    private fun fetchPac(url: String): String? = try {
        HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).connectTimeout(Duration.ofSeconds(5)).build()
            .send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(8)).build(), HttpResponse.BodyHandlers.ofString())
            .takeIf { it.statusCode() == 200 }?.body()
    } catch (_: Exception) {
        null
    }

    companion object {
        /** How long the diagnostic WebSocket is listened to. */
        private const val WS_LISTEN_MS = 3_500L
        /** How long the relay holds the long request. */
        private const val LONG_MS = 6_000L
    }
}
