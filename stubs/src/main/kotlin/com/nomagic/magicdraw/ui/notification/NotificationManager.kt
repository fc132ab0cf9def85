/*
 * Plain stand-in of the host tool's notification manager: records every notification shown (tests
 * read the list) and passes it to the stand-in's main window, which lists it.
 */
package com.nomagic.magicdraw.ui.notification

import com.nomagic.magicdraw.ui.notification.config.NotificationViewConfig
import java.util.concurrent.CopyOnWriteArrayList

/** Shows notifications; see the file comment. */
class NotificationManager private constructor() {
    private val shown = CopyOnWriteArrayList<Notification>()

    /** Called for each notification shown (the main window lists it). */
    internal val listeners = CopyOnWriteArrayList<(Notification, NotificationViewConfig) -> Unit>()

    /** Shows [notification] as [config] says. */
    fun showNotification(notification: Notification, config: NotificationViewConfig) {
        shown.add(notification)
        listeners.forEach { it(notification, config) }
    }

    /** Every notification shown so far, oldest first (stand-in). */
    fun getShownNotifications(): List<Notification> = ArrayList(shown)

    companion object {
        private val INSTANCE = NotificationManager()

        /** The manager. */
        @JvmStatic
        fun getInstance(): NotificationManager = INSTANCE
    }
}
