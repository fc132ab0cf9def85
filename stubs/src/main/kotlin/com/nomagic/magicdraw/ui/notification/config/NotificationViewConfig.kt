/*
 * Plain stand-in of the host tool's notification view settings: how long a notification stays.
 */
package com.nomagic.magicdraw.ui.notification.config

/** Settings of how a notification is shown. */
class NotificationViewConfig {
    /**
     * Seconds the notification stays shown (0: until closed). Not kept: the stand-in's main
     * window lists every notification until it is closed.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setExpirationTime(seconds: Int) {
    }
}
