/*
 * Plain stand-in of the host tool's notification view settings: how long a notification stays.
 */
package com.nomagic.magicdraw.ui.notification.config

/** Settings of how a notification is shown. */
class NotificationViewConfig {
    private var expiration = 0

    /** Seconds the notification stays shown (0: until closed). */
    fun setExpirationTime(seconds: Int) {
        expiration = seconds
    }

    /** Seconds the notification stays shown (0: until closed). */
    fun getExpirationTime(): Int = expiration
}
