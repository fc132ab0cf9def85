/*
 * The plug-in's access to the host's notification area: notifications are handed to the host's
 * NotificationManager with their view configuration.
 */
package com.brinera.omf.omf_core_framework.errormanagement2.logging

import com.nomagic.magicdraw.ui.notification.Notification
import com.nomagic.magicdraw.ui.notification.NotificationManager
import com.nomagic.magicdraw.ui.notification.config.NotificationViewConfig

/**
 * Shows plug-in notifications in the host's notification area. Reached as
 * `OMFNotificationManager.instance`.
 */
class OMFNotificationManager private constructor() {

    companion object {
        /** The single notification manager of the plug-in. */
        @JvmStatic
        val instance: OMFNotificationManager = OMFNotificationManager()
    }

    /** Shows [notification] in the host's notification area, laid out as [config] says. */
    fun showNotification(notification: Notification, config: NotificationViewConfig) {
        NotificationManager.getInstance().showNotification(notification, config)
    }
}
