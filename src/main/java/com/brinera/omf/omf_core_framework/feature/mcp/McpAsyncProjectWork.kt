/*
 * Runs one project operation of the MCP "project" category (create, createSysML, open...) in the
 * background and keeps its shared status for project/getAsyncStatus: start answers "accepted" at
 * once and runs the work later on the Swing event thread; publish records the project as soon as it
 * is open (ready), before the work's last steps such as saving; snapshot gives a copy of the status.
 * The status is read from the HTTP threads while the event thread writes it, hence the locking.
 */
package com.brinera.omf.omf_core_framework.feature.mcp

import javax.swing.SwingUtilities

/**
 * The background project operation of MCP and its status.
 *
 * Status keys: `operation`, `phase` (RUNNING, READY once the project is published, DONE, FAILED),
 * `running`, `ready`, `expectedTitle`, `expectedFilePath`, `project` (the published summary, then
 * the work's result) and `error` (after a failure).
 */
object McpAsyncProjectWork {

    private val lock = Any()

    /** The status of the last operation, or null when none was started. */
    private var status: LinkedHashMap<String, Any?>? = null

    /**
     * Starts [work] as the background operation [operation], expected to open the project titled
     * [expectedTitle] or stored at [expectedFilePath], and returns at once with `status: accepted`.
     * Throws IllegalStateException while another operation is running.
     */
    fun start(
        operation: String,
        expectedTitle: String?,
        expectedFilePath: String?,
        work: () -> Map<String, Any?>
    ): Map<String, Any?> {
        val accepted = synchronized(lock) {
            status?.takeIf { it["running"] == true }?.let {
                throw IllegalStateException(
                    "Another project operation is running (${it["operation"]}); poll project/getAsyncStatus"
                )
            }
            val started = linkedMapOf<String, Any?>(
                "operation" to operation,
                "phase" to "RUNNING",
                "running" to true,
                "ready" to false,
                "expectedTitle" to expectedTitle,
                "expectedFilePath" to expectedFilePath,
            )
            status = started
            LinkedHashMap(started)
        }
        SwingUtilities.invokeLater { runWork(work) }
        accepted["status"] = "accepted"
        accepted["hint"] = "Poll project/getAsyncStatus until ready is true."
        return accepted
    }

    /**
     * Records [summary] as the project of the running operation, which makes it ready. Does
     * nothing when no operation is running (the work was run inline).
     */
    fun publish(summary: Map<String, Any?>) {
        synchronized(lock) {
            val current = status?.takeIf { it["running"] == true } ?: return
            current["project"] = LinkedHashMap(summary)
            current["ready"] = true
            current["phase"] = "READY"
        }
    }

    /** A copy of the status of the last operation, or null when none was ever started. */
    fun snapshot(): Map<String, Any?>? = synchronized(lock) { status?.let { LinkedHashMap(it) } }

    private fun runWork(work: () -> Map<String, Any?>) {
        try {
            val result = work()
            synchronized(lock) {
                status?.let {
                    it["project"] = LinkedHashMap(result)
                    it["ready"] = true
                    it["running"] = false
                    it["phase"] = "DONE"
                }
            }
        } catch (e: Throwable) {
            synchronized(lock) {
                status?.let {
                    it["running"] = false
                    it["phase"] = "FAILED"
                    it["error"] = e.message ?: e.javaClass.simpleName
                }
            }
        }
    }
}
