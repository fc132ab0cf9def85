/*
 * Listens on a probe WebSocket and writes its results into atomic holders shared with the caller:
 * milliseconds from t0 to open and to the hello frame, the ping round-trip in milliseconds, a
 * count of tick frames, and a close or error description. The caller waits on the latch, which
 * onClose or onError releases. Text fragments are buffered until the last one arrives, and then
 * the whole message is parsed as JSON and dispatched on its "type" field.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** WebSocket probe: open, hello, one ping -> one echo, ticks counted, then close. */
internal class RelayNetworkCheckWsListener (
    private val openMs : AtomicLong ,
    private val relayNetworkCheck : RelayNetworkCheck ,
    private val t0 : Long ,
    private val helloMs : AtomicLong ,
    private val sentAt : AtomicLong ,
    private val ticks : AtomicInteger ,
    private val echoMs : AtomicLong ,
    private val closeInfo : AtomicReference<String?> ,
    private val closed : CountDownLatch ,
) : WebSocket.Listener {
    /**
     * Holds the fragments of one message and is cleared after each complete message, so two
     * messages never mix.
     */
    val partial = StringBuilder()
    override fun onOpen (webSocket : WebSocket ) {
        openMs.set(relayNetworkCheck.msValue(t0))
        // The JDK WebSocket delivers nothing until request is called, and each handler asks for
        // exactly one more message to keep receiving.
        webSocket.request(1)
    }

    override fun onText (webSocket : WebSocket , data : CharSequence , last : Boolean ) : CompletionStage<*>? {
        partial.append(data)
        if (last) {
            // Anything that does not parse to a JSON object becomes null here and matches no
            // branch, so it is ignored.
            val frame = relayNetworkCheck.parseJson(partial.toString()) as? Map<*, *>
            partial.setLength(0)
            when (frame?.get("type")) {
                "hello" -> {
                    helloMs.set(relayNetworkCheck.msValue(t0))
                    // sentAt is stamped before the ping goes out so that the echo branch can
                    // subtract it, for example a 12,500,000 ns gap giving 12 ms.
                    sentAt.set(System.nanoTime())
                    webSocket.sendText("ping", true)
                }
                "tick" -> ticks.incrementAndGet()
                "echo" -> echoMs.set((System.nanoTime() - sentAt.get()) / 1_000_000)
            }
        }
        // This is requested for every fragment, not only the last one, because otherwise the
        // remaining fragments would never arrive.
        webSocket.request(1)
        return null
    }

    override fun onClose (webSocket : WebSocket , statusCode : Int , reason : String? ) : CompletionStage<*>? {
        closeInfo.set("$statusCode $reason")
        closed.countDown()
        return null
    }

    override fun onError (webSocket : WebSocket , error : Throwable ) {
        closeInfo.set(RelayConnection.rootMessage(error))
        closed.countDown()
    }
}
