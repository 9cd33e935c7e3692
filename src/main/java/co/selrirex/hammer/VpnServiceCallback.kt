/*
 * Passes a raw socket descriptor to VpnService.protect and returns whether it succeeded.
 */
package co.selrirex.hammer

import android.net.VpnService

// What the proxy engine calls back on the service: its own sockets must bypass the tunnel.
class VpnServiceCallback(private val service: VpnService) {
    fun protect(fd: Int): Boolean = service.protect(fd)
}
