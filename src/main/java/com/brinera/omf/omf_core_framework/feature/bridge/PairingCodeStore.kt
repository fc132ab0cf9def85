/*
 * Remembers the relay's last pairing code in a small text file under the host's user home, so the
 * next connection, even after a restart, asks the relay for the same room. The code is kept in
 * memory after the first read; every method is synchronized, so the connection's threads may call
 * it at any time.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import com.nomagic.magicdraw.core.Application
import java.io.File

/**
 * The saved pairing code. [file] defaults to `omf-relay-pairing-code.txt` in the host's user home
 * directory; [log] receives read and write failures, which never reach the caller.
 */
class PairingCodeStore(
    private val log: (String) -> Unit = {},
    private val file: File = defaultFile(),
) {
    /** The code in memory; [loaded] tells whether the file has been read yet. */
    private var code: String? = null
    private var loaded = false

    /** The saved code, or null when none is saved (a new room is then asked for). */
    @Synchronized
    fun load(): String? {
        if (!loaded) {
            loaded = true
            code = try {
                if (file.isFile) RelayEndpoint.normalizeCode(file.readText()) else null
            } catch (e: Exception) {
                log("Could not read the saved pairing code: ${e.message}")
                null
            }
        }
        return code
    }

    /** Saves [code] for the next connections and starts. */
    @Synchronized
    fun save(code: String) {
        this.code = code
        loaded = true
        try {
            file.parentFile?.mkdirs()
            file.writeText(code)
        } catch (e: Exception) {
            log("Could not save the pairing code: ${e.message}")
        }
    }

    /** Forgets the saved code (the relay rejected it). */
    @Synchronized
    fun clear() {
        code = null
        loaded = true
        try {
            file.delete()
        } catch (e: Exception) {
            log("Could not delete the saved pairing code: ${e.message}")
        }
    }

    companion object {
        /** The code file in the host's user home directory. */
        private fun defaultFile(): File =
            File(Application.environment().getUserHomeDirectory().toString(), "omf-relay-pairing-code.txt")
    }
}
