/*
 * The unchecked error raised while a feature is being registered in the plug-in, for example when
 * the plug-in's environment options group is missing or the feature belongs to no plug-in yet.
 */
package com.brinera.omf.omf_core_framework.errors.exceptions.core

/**
 * A feature could not be registered (or used before registration); [message] says why.
 */
class FeatureRegisteringException(message: String) : RuntimeException(message)
