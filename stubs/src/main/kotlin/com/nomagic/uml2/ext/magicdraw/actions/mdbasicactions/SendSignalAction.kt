/*
 * Plain stand-in of the host tool's API (not the host itself): the send-signal action.
 */
package com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.recorded
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

/** An action that sends a signal, optionally through a port. */
open class SendSignalAction : NamedElement() {
    /** The port the signal is sent through, or null. */
    var onPort: Port? by recorded(null)

    /** The signal sent. */
    var signal: Signal? by recorded(null)

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        onPort?.let { out("onPort", it.getID()) }
        signal?.let { out("signal", it.getID()) }
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        when (key) {
            "onPort" -> onPort = ref(value) as? Port
            "signal" -> signal = ref(value) as? Signal
            else -> super.loadAttribute(key, value, ref)
        }
    }
}
