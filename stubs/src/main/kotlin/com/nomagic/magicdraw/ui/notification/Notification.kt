/*
 * Plain stand-in of the host tool's notification: a message with a title, text, details,
 * links, a severity and a context, shown by the NotificationManager.
 */
package com.nomagic.magicdraw.ui.notification

/** One notification; see the file comment. */
class Notification(
    /** The notification's id. */
    val id: String,
    /** The title line. */
    val title: String,
    /** The main text. */
    val text: String,
    /** A second, more detailed text. */
    val details: String?,
    /** Links shown under the text. */
    val actions: Array<HRefRunnable>,
    /** How important it is. */
    val severity: NotificationSeverity,
    /** Whether it concerns the environment or a project. */
    val context: Context,
) {
    /** What a notification concerns. */
    enum class Context {
        /** The tool as a whole. */
        ENVIRONMENT,

        /** The active project. */
        PROJECT,
    }

    override fun toString(): String = "[$severity] $title: $text"
}

/** How important a notification is. */
enum class NotificationSeverity {
    INFO,
    WARNING,
    ERROR,
}

/** A link shown in a notification; running it follows the link. */
fun interface HRefRunnable {
    /** Follows the link. */
    fun run()
}
