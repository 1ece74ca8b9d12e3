/*
 * Any DatagramSocket, even closed or unbound, is reported protected and left as it is.
 */
package com.zalvarix.dsnana.stubs

import android.net.VpnService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService
import java.net.DatagramSocket

/**
 * Stand-in for Android's VPN (a host part): Robolectric's VpnService answers protect(Socket) but
 * runs the framework's protect(DatagramSocket), which needs an Android-only DatagramSocket method.
 * This shadow answers it as protect(Socket) is answered: true, the socket stays out of the tunnel.
 * Registered for the tests in robolectric.properties.
 */
@Implements(VpnService::class)
class ShadowVpnServiceProtect : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}
