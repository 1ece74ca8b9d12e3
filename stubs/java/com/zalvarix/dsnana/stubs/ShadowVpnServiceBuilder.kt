/*
 * Each builder shadow fills its own Tunnel; establish publishes it to the shared established
 * field.
 */
package com.zalvarix.dsnana.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

/**
 * Stand-in for Android's VPN (a host part): Robolectric's VpnService.Builder cannot take string
 * addresses and never establishes a tunnel. This shadow records the tunnel's configuration and,
 * once VPN consent is given (VpnService.prepare answers null), establishes it on /dev/null.
 * Registered for the tests in robolectric.properties.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    data class Tunnel(
        var session: String? = null,
        var mtu: Int = 0,
        val addresses: MutableList<String> = mutableListOf(),
        val routes: MutableList<String> = mutableListOf(),
        val dnsServers: MutableList<String> = mutableListOf()
    )

    @RealObject private lateinit var builder: VpnService.Builder
    private val tunnel = Tunnel()

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder.also { tunnel.session = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder.also { tunnel.mtu = mtu }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { tunnel.addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.also { tunnel.routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { tunnel.dnsServers += address }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        established = tunnel
        // Unlike a real tunnel, this descriptor reads end of file at once and discards writes.
        return ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The configuration of the last tunnel established. */
        @JvmStatic var established: Tunnel? = null
    }
}
