/*
 * Maps relay bridge settings onto MagicDraw environment options in one group. getAllOptions
 * declares each property with its default. read() converts the current values into a
 * BridgeSettings, and the save methods write values back and persist them. Reading has two tiers:
 * failing to read any of the four core options yields BridgeSettings.OFF, while unreadable
 * transport, proxy, manual proxy or Windows-trust values fall back to defaults.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.properties.BooleanProperty
import com.nomagic.magicdraw.properties.ChoiceProperty
import com.nomagic.magicdraw.properties.Property
import com.nomagic.magicdraw.properties.StringProperty
import com.brinera.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.brinera.omf.omf_core_framework.errors.exceptions.core.FeatureRegisteringException
import com.brinera.omf.omf_core_framework.feature.EnvOptionsHelper
import com.brinera.omf.omf_core_framework.feature.OMFFeature
import com.brinera.omf.omf_core_framework.feature.registrables.options.option.Option
import com.brinera.omf.omf_core_framework.feature.registrables.options.option.OptionImpl
import com.brinera.omf.omf_core_framework.feature.registrables.options.option.OptionKind

/**
 * Environment options of the relay bridge: on/off, mode, remote URL, plaintext fallback,
 * transport and proxy.
 *
 * Persistence: the values live in the MagicDraw **environment** options (so that they can be
 * found via the OMF options menu). [read] returns the current settings.
 */
internal class BridgeOptionHelper(feature: OMFFeature?) :
    EnvOptionsHelper(feature), BridgeSettingsStore {

    /**
     * Each constant is both a property id in getAllOptions and the key passed to
     * getPropertyByName. Renaming one changes which stored value is found.
     */
    companion object {
        const val ENABLED = "Use the relay (remote guide and simulation screen)"
        const val MODE = "Relay mode (remote, or local without network)"
        const val RELAY_URL = "Relay address (wss://host)"
        // Fallback to ws:// when wss:// is refused.
        const val ALLOW_PLAIN = "Fall back to ws:// when wss:// is refused (certificate)"
        // WebSocket, or HTTP requests for proxies that refuse WebSocket.
        const val TRANSPORT = "Relay transport (WebSocket, or HTTP requests through school proxies)"
        // Proxy through which the online relay is reached.
        const val PROXY = "Proxy to reach the online relay"
        const val PROXY_MANUAL = "Manual proxy (host:port)"
        // For proxies that inspect TLS with certificates trusted only by Windows.
        const val TRUST_WINDOWS = "Also trust the certificates of Windows (school proxy that inspects TLS)"
        /**
         * With DEFAULT_ENABLED true, a fresh environment has the relay switched on.
         */
        const val DEFAULT_ENABLED = true
        const val DEFAULT_RELAY_URL = "wss://relay-host.example/relay"
        const val DEFAULT_ALLOW_PLAIN = false
    }

    private val group = "Relay bridge (remote guide and simulation screen)"

    /**
     * Choice options store enum labels, which lets read() map them back through each enum's of().
     * The defaults are AUTO mode, AUTO transport, WINDOWS proxy, an empty manual proxy and Windows
     * trust on.
     */
    fun getAllOptions(): List<Option> = listOf(
        option(BooleanProperty(ENABLED, DEFAULT_ENABLED)),
        option(ChoiceProperty(MODE, RelayMode.AUTO.label, RelayMode.entries.map { it.label })),
        option(StringProperty(RELAY_URL, DEFAULT_RELAY_URL)),
        option(BooleanProperty(ALLOW_PLAIN, DEFAULT_ALLOW_PLAIN)),
        option(ChoiceProperty(
            TRANSPORT, RelayTransport.AUTO.label, RelayTransport.entries.map { it.label })),
        option(ChoiceProperty(
            PROXY, RelayProxy.WINDOWS.label, RelayProxy.entries.map { it.label })),
        option(StringProperty(PROXY_MANUAL, "")),
        option(BooleanProperty(TRUST_WINDOWS, true))
    )

    override fun read() = try {
        // The core options use hard casts. A missing property or a value of the wrong type throws,
        // and the whole result becomes BridgeSettings.OFF even when only one option is bad.
        BridgeSettings(
            enabled = getPropertyByName(ENABLED).value as Boolean,
            mode = RelayMode.of(getPropertyByName(MODE).value),
            remoteUrl = getPropertyByName(RELAY_URL).value as String,
            allowPlain = getPropertyByName(ALLOW_PLAIN).value as Boolean,
            transport = RelayTransport.of(optional(TRANSPORT)),
            net = RelayNet.Config(
                RelayProxy.of(optional(PROXY)),
                optional(PROXY_MANUAL) as? String ?: "",
                // Trusted by default when the option cannot be read.
                trustWindows = optional(TRUST_WINDOWS) as? Boolean ?: true
            )
        )
    } catch (e: Exception) {
        // An option cannot be read: the relay stays off.
        BridgeSettings.OFF
    }

    /**
     * Each of these three setters writes one option and persists the whole environment options.
     */
    override fun saveEnabled(enabled: Boolean) = save(ENABLED, enabled)
    override fun saveMode(mode: RelayMode) = save(MODE, mode.label)
    override fun saveRemoteUrl(url: String) = save(RELAY_URL, url)

    /** Saves the network choices (transport, proxy, manual address). */
    override fun saveNetwork(transport: RelayTransport, proxy: RelayProxy, manualProxy: String) {
        // Transport and proxy are only set in memory here. The PROXY_MANUAL save below persists
        // all three together, so it has to stay last.
        getPropertyByName(TRANSPORT).value = transport.label
        getPropertyByName(PROXY).value = proxy.label
        save(PROXY_MANUAL, manualProxy)
    }

    // Null when the option cannot be read.
    private fun optional(name: String): Any? = try {
        // Any failure, including an unknown option name, becomes null. The callers then substitute
        // their defaults.
        getPropertyByName(name).value
    } catch (e: Exception) {
        null
    }

    // Written to the MagicDraw environment options; a failed save is only reported to the
    // system console.
    private fun save(option: String, value: Any?) {
        // The value is set before persisting, so a failed saveEnvironmentOptions still leaves it
        // in effect for this session. An exception from getPropertyByName is not caught here.
        getPropertyByName(option).value = value
        try {
            Application.getInstance().saveEnvironmentOptions()
        } catch (e: Exception) {
            OMFLogger.statusToSystemConsole("[Bridge] Could not save the environment options: ${e.message}")
        }
    }

    /**
     * If the plugin has no environment options group, building the list throws
     * FeatureRegisteringException.
     */
    private fun option(property: Property): Option = OptionImpl(
        property,
        group,
        feature.plugin.environmentOptionsGroup.orElseThrow {
            FeatureRegisteringException("Environment options group not registered for plugin")
        },
        OptionKind.Environment
    )
}
