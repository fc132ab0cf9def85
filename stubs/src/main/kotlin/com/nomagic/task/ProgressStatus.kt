/*
 * Plain stand-in of the host tool's progress status: what a running task reports to.
 */
package com.nomagic.task

/** The progress of the task titled [title]. */
class ProgressStatus(
    /** The title the task runs under. */
    val title: String,
)
