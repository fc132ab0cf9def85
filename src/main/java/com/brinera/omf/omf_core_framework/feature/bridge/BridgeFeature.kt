/*
 * Plugs the relay bridge into the feature framework. initEnvOptionsHelper creates a
 * BridgeOptionHelper, which then supplies the options and is handed to the bridge. Two menu
 * actions open the pairing-code and network-check windows. On MagicDraw start, the hook subscribes
 * to bridge snapshots, starts RelayBridge with a console logger, and forwards every environment
 * option change to the bridge. Unregistering removes both listeners and shuts the bridge down. Each
 * new pairing code is shown once as a notification on the Swing event thread.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.options.EnvironmentOptions
import com.nomagic.magicdraw.ui.notification.HRefRunnable
import com.nomagic.magicdraw.ui.notification.Notification
import com.nomagic.magicdraw.ui.notification.NotificationSeverity
import com.nomagic.magicdraw.ui.notification.config.NotificationViewConfig
import com.brinera.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.brinera.omf.omf_core_framework.errormanagement2.logging.OMFNotificationManager
import com.brinera.omf.omf_core_framework.feature.EnvOptionsHelper
import com.brinera.omf.omf_core_framework.feature.SimpleFeature
import com.brinera.omf.omf_core_framework.feature.registrables.actions.UIAction
import com.brinera.omf.omf_core_framework.feature.registrables.hooks.base.Hook
import com.brinera.omf.omf_core_framework.feature.registrables.hooks.magicdraw.AOnMagicDrawStartHook
import com.brinera.omf.omf_core_framework.feature.registrables.options.option.Option
import javax.swing.SwingUtilities

/**
 * **Relay bridge (pairing code)** plugin feature.
 *
 * At startup, [RelayBridge] comes alive and the operator manages the connection from the
 * window (menu **Webapp Relay > Relay pairing code**).
 */
class BridgeFeature : SimpleFeature("Relay bridge (pairing code)") {

    /**
     * This is set only by initEnvOptionsHelper, which must run before initOptions or the start
     * hook use it. Otherwise reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var optionHelper: BridgeOptionHelper

    override fun initEnvOptionsHelper(): EnvOptionsHelper {
        optionHelper = BridgeOptionHelper(this)
        return optionHelper
    }

    override fun initOptions(): List<Option> = optionHelper.getAllOptions()

    override fun initFeatureActions(): List<UIAction> = listOf(
        ShowBridgeCodeAction(),
        ShowNetworkCheckAction()
    )

    override fun initLifeCycleHooks(): List<Hook> = listOf(object : AOnMagicDrawStartHook() {
        override fun onMagicDrawStart() {
            // The local-server text is chosen only when the snapshot uses the local server in AUTO
            // mode. A local server in any other mode gets the ordinary code message.
            RelayBridge.addListener(announcer)
            RelayBridge.start(optionHelper, log = { OMFLogger.statusToSystemConsole("[Bridge] $it") })
            Application.getInstance().environmentOptions
                .addEnvironmentChangeListener(optionsListener)
        }
    })

    // Announces each new code; kept so that onUnregistering removes it.
    private val announcer = RelayBridge.Listener { snapshot ->
        announceNewCode(snapshot.code, snapshot.usingLocal && snapshot.mode == RelayMode.AUTO)
    }

    // Passes environment option changes on to the bridge.
    private val optionsListener = EnvironmentOptions.EnvironmentChangeListener {
        // This is a single stored instance, so onUnregistering can remove exactly the listener the
        // start hook added.
        RelayBridge.settingsChanged()
    }

    /**
     * Undoes the start hook: the listener is detached first, then the bridge is shut down.
     */
    override fun onUnregistering() {
        Application.getInstance().environmentOptions
            .removeEnvironmentChangeListener(optionsListener)
        RelayBridge.removeListener(announcer)
        RelayBridge.shutdown()
    }

    // Last code announced, so that each code is announced once.
    @Volatile
    private var notifiedCode: String? = null

    // Announces a new pairing code in the MagicDraw notification area.
    private fun announceNewCode(code: String?, usingLocalServer: Boolean) {
        // Null codes and repeats of the last announced code are dropped. Only the last code is
        // remembered: codes A, A, B announce A then B, but A, B, A announce all three.
        if (code == null || code == notifiedCode) return
        notifiedCode = code

        // notifiedCode is set on the calling thread before the notification is queued. A repeat
        // snapshot arriving before the Swing task runs is therefore already skipped.
        SwingUtilities.invokeLater {
            try {
                val config = NotificationViewConfig()
                config.setExpirationTime(120)
                val notification = Notification(
                    "omf-bridge-code",
                    "Relay pairing code: $code",
                    if (usingLocalServer) {
                        "Cameo cannot reach the online relay from here. " +
                            "Guide on a phone: menu Webapp Relay > Relay pairing code > Open the browser bridge."
                    } else {
                        "Type this code in the guide to follow this MagicDraw."
                    },
                    "Menu Webapp Relay > Relay pairing code shows it again.",
                    emptyArray<HRefRunnable>(),
                    NotificationSeverity.INFO,
                    Notification.Context.ENVIRONMENT
                )
                OMFNotificationManager.instance.showNotification(notification, config)
            } catch (e: Exception) {
                OMFLogger.statusToSystemConsole(
                    "[Bridge] Pairing code $code (notification failed: ${e.message})"
                )
            }
        }
    }
}
