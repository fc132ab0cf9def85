/*
 * Plain stand-in of the host tool's progress runner: runs a task at once, on the calling thread,
 * and returns when it is done.
 */
package com.nomagic.ui

import com.nomagic.task.ProgressStatus
import com.nomagic.task.RunnableWithProgress

/** Runs tasks with a progress status. */
object ProgressStatusRunner {
    /**
     * Runs [runnable] on the calling thread under [title]; [allowCancel] and [delayMs] (how long
     * before a progress window would show) have no effect in the stand-in.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun runWithProgressStatus(runnable: RunnableWithProgress, title: String, allowCancel: Boolean, delayMs: Int) {
        runnable.run(ProgressStatus(title))
    }
}
