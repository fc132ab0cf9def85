/*
 * Plain stand-in of the host tool's task that reports progress: work run by the
 * ProgressStatusRunner.
 */
package com.nomagic.task

/** Work that can report progress to a [ProgressStatus]. */
fun interface RunnableWithProgress {
    /** Does the work, reporting to [progressStatus]. */
    fun run(progressStatus: ProgressStatus)
}
