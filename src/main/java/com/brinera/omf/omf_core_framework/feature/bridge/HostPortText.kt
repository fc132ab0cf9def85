/*
 * Formats a socket address as host:port, using hostString so that no reverse DNS lookup is made.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import java.net.InetSocketAddress

internal object HostPortText : (InetSocketAddress ) -> CharSequence {
    override fun invoke(address : InetSocketAddress ) : CharSequence = "${address.hostString}:${address.port}"
}
