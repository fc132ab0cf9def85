/*
 * Formats a socket address as host:port, using hostString so that no reverse DNS lookup is made.
 */
package com.brinera.omf.omf_core_framework.feature.bridge

import java.net.InetSocketAddress

internal object RelayNetworkCheckFetchPacLambda : (InetSocketAddress ) -> CharSequence {
    override fun invoke(a : InetSocketAddress ) : CharSequence = "${a.hostString}:${a.port}"
}
