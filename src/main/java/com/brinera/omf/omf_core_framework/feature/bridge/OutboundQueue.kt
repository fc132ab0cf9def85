/*
 * Holds the frames the plugin sends to the relay and delivers them on its own daemon writer
 * thread, so a slow send never blocks the caller or the connection's scheduler. Control frames
 * (RPC replies, state events) go before signals. Delivery runs only while the queue is marked
 * ready by an open link; a send that fails pauses it until the next setReady(true), and the
 * unsent frame stays at the head. Signals are bounded: past the limit the oldest is dropped.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import java.util.ArrayDeque

/**
 * Outbound frames of one relay connection. [send] is the sink: it sends one frame and answers
 * true when it was sent, false when nothing was sent (no link, or the send failed).
 */
class OutboundQueue(
    private val name: String,
    private val send: (String) -> Boolean,
    private val maxSignals: Int = 5000,
) {
    private val lock = Object()
    private val controls = ArrayDeque<String>()
    private val signals = ArrayDeque<String>()
    private var ready = false
    private var closed = false
    /** Counts setReady(true) calls, so a failed send only pauses a link that no newer one replaced. */
    private var readyEpoch = 0L
    private var writer: Thread? = null

    /** Starts the writer thread (once). */
    fun start() {
        synchronized(lock) {
            if (writer != null || closed) return
            writer = Thread(::drain, name).apply { isDaemon = true; start() }
        }
    }

    /** Ends the writer thread for good; queued frames are dropped. */
    fun close() {
        synchronized(lock) {
            closed = true
            controls.clear()
            signals.clear()
            lock.notifyAll()
        }
    }

    /** Queues a signal; never blocks. */
    fun offerSignal(json: String) {
        synchronized(lock) {
            if (closed) return
            signals.addLast(json)
            if (signals.size > maxSignals) signals.removeFirst()
            lock.notifyAll()
        }
    }

    /** Queues a control frame, sent before any waiting signal; never blocks. */
    fun offerControl(json: String) {
        synchronized(lock) {
            if (closed) return
            controls.addLast(json)
            lock.notifyAll()
        }
    }

    /** Marks whether a link is open: true resumes delivery, false pauses it (nothing is purged). */
    fun setReady(ready: Boolean) {
        synchronized(lock) {
            this.ready = ready
            if (ready) readyEpoch++
            lock.notifyAll()
        }
    }

    /** The writer loop: waits for a ready link and a frame, sends it, removes it once sent. */
    private fun drain() {
        while (true) {
            val next: String
            val fromControls: Boolean
            val epoch: Long
            synchronized(lock) {
                while (!closed && (!ready || (controls.isEmpty() && signals.isEmpty()))) lock.wait()
                if (closed) return
                fromControls = controls.isNotEmpty()
                next = if (fromControls) controls.first else signals.first
                epoch = readyEpoch
            }
            val sent = try {
                send(next)
            } catch (_: Exception) {
                false
            }
            synchronized(lock) {
                if (sent) {
                    // Only this thread removes heads; a signal may already have been dropped as the oldest.
                    val queue = if (fromControls) controls else signals
                    if (queue.peekFirst() === next) queue.removeFirst()
                } else if (epoch == readyEpoch) {
                    ready = false
                }
            }
        }
    }
}
