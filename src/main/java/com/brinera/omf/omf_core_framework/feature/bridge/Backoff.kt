/*
 * Gives the wait before the next reconnect attempt: short for the first retry, growing with each
 * failed attempt, and capped, so an unbounded attempt counter never overflows the delay.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

/** Reconnect delays, indexed by the 0-based attempt number. */
object Backoff {

    /** Delays in milliseconds; attempts past the end keep the last one. */
    private val DELAYS_MS = longArrayOf(1_000, 2_000, 5_000, 10_000, 20_000, 30_000)

    /** Milliseconds to wait before retry number [attempt] (0 = first retry); non-decreasing, capped at 30 s. */
    fun delayMs(attempt: Int): Long = DELAYS_MS[attempt.coerceIn(0, DELAYS_MS.size - 1)]
}
