/*
 * A feature of the OMF plug-in: a unit that the plug-in registers at start and unregisters at
 * close. Registration attaches the feature to its plug-in, then asks the feature, in this order,
 * for its environment options helper, its options (added to the plug-in's environment options
 * group), its menu actions and its life-cycle hooks, and last calls onRegistering. The plug-in
 * reads the actions and hooks back to fill the host's menus and run the hooks.
 */
package com.brinera.omf.omf_core_framework.feature

import com.brinera.omf.omf_core_framework.OMFPlugin
import com.brinera.omf.omf_core_framework.errors.exceptions.core.FeatureRegisteringException
import com.brinera.omf.omf_core_framework.feature.registrables.actions.UIAction
import com.brinera.omf.omf_core_framework.feature.registrables.hooks.base.Hook
import com.brinera.omf.omf_core_framework.feature.registrables.options.option.Option

/**
 * A plug-in feature named [name].
 */
abstract class OMFFeature(
    /** The feature's name, as shown in the plug-in's messages. */
    val name: String
) {

    private var owner: OMFPlugin? = null
    private var actions: List<UIAction> = emptyList()
    private var hooks: List<Hook> = emptyList()

    /** The plug-in the feature is registered in, or null before registration. */
    fun getPlugin(): OMFPlugin? = owner

    /**
     * The plug-in the feature is registered in; throws [FeatureRegisteringException] before
     * registration. (Kotlin callers write `feature.plugin`; `getPlugin()` gives the nullable form.)
     */
    @get:JvmName("requirePlugin")
    val plugin: OMFPlugin
        get() = owner ?: throw FeatureRegisteringException("Feature $name is not registered in a plug-in")

    /** The feature's menu actions, available whether or not a project is open. */
    val uiActions: List<UIAction> get() = actions

    /**
     * The feature's menu actions that are available only while a project is open. A feature
     * declares all its actions through [initFeatureActions], so this list is empty.
     */
    fun getProjectOnlyUIActions(): List<UIAction> = emptyList()

    /** The feature's life-cycle hooks. */
    val lifeCycleHooks: List<Hook> get() = hooks

    /** Creates the helper through which the feature reads and writes its environment options. */
    abstract fun initEnvOptionsHelper(): EnvOptionsHelper

    /** Declares the feature's options; the helper from [initEnvOptionsHelper] already exists. */
    abstract fun initOptions(): List<Option>

    /** Creates the feature's menu actions. */
    abstract fun initFeatureActions(): List<UIAction>

    /** Creates the feature's life-cycle hooks. */
    abstract fun initLifeCycleHooks(): List<Hook>

    /** Called last during registration, once options, actions and hooks are in place. */
    abstract fun onRegistering()

    /** Called when the plug-in unregisters the feature (the plug-in closes). */
    abstract fun onUnregistering()

    /**
     * Registers the feature in [plugin]: attaches it, creates its options helper, registers its
     * options, collects its actions and hooks, then calls [onRegistering].
     */
    internal fun register(plugin: OMFPlugin) {
        owner = plugin
        // The helper is kept by the feature itself; it must exist before the options are declared.
        initEnvOptionsHelper()
        initOptions().forEach { it.register() }
        actions = initFeatureActions()
        hooks = initLifeCycleHooks()
        onRegistering()
    }

    /** Unregisters the feature: calls [onUnregistering]. */
    internal fun unregister() {
        onUnregistering()
    }
}
