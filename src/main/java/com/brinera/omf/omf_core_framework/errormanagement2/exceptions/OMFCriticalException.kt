/*
 * The unchecked error the plug-in raises when a model change it must make cannot be made (for
 * example a read-only element that has to be removed); it keeps the host's exception as its cause.
 */
package com.brinera.omf.omf_core_framework.errormanagement2.exceptions

/**
 * A failure that stops the running plug-in operation, with [message] for the user and the
 * underlying [cause].
 */
class OMFCriticalException(message: String, cause: Throwable) : RuntimeException(message, cause)
