/*
 * Reads the issuer distinguished name of the first peer certificate in a TLS session, or returns
 * null when the chain is empty or that certificate isn't X.509.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import java.security.cert.X509Certificate
import javax.net.ssl.SSLSession

internal object PeerCertificateIssuer : (SSLSession ) -> String? {
    override fun invoke(session : SSLSession ) : String? {
        val peer = session.peerCertificates.firstOrNull()
        return (peer as? X509Certificate )?.issuerX500Principal?.name
    }
}
