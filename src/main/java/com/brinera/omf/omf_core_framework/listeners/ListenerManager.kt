/*
 * Keeps the on/off state of the plug-in's model listeners. Operations that make many model changes
 * at once (plug-in actions marked @DeactivateListener, MCP sessions) switch them off while they run
 * and back on afterwards, so the listeners do not react to every intermediate change.
 */
package com.brinera.omf.omf_core_framework.listeners

/**
 * Switches the plug-in's listeners on and off as a whole.
 */
class ListenerManager private constructor() {

    /** True while the listeners react to model changes; false while they are paused. */
    @Volatile
    var isListenersActivated: Boolean = true
        private set

    /** Pauses every listener until [activateAllListeners] is called. */
    fun deactivateAllListeners() {
        isListenersActivated = false
    }

    /** Lets every listener react to model changes again. */
    fun activateAllListeners() {
        isListenersActivated = true
    }

    companion object {
        private val INSTANCE = ListenerManager()

        /** The plug-in's single listener manager. */
        @JvmStatic
        fun getInstance(): ListenerManager = INSTANCE
    }
}
