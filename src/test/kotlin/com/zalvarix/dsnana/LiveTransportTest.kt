/*
 * Checks the live transport path under Robolectric. Turning the setting on from a running emulator
 * screen asks for VPN consent, and consent starts LiveTransportVpnService. The started service
 * builds a tunnel whose engine carries the core's UDP frames to a real loopback socket and back. A
 * third test sets fake host link properties and a fake local-only hotspot, then reads the DHCP
 * values the core would be offered. The shadow stubs keep their state in static fields, so reset
 * clears them after every test. Each emulator test runs inside TestRoms.running, which writes and
 * launches a ROM in the temporary folder.
 */
package com.zalvarix.dsnana

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.RouteInfo
import android.net.wifi.SoftApConfiguration
import androidx.test.core.app.ApplicationProvider
import com.zalvarix.dsnana.core.AndroidWifiBridge
import com.zalvarix.dsnana.core.DhcpResponder
import com.zalvarix.dsnana.core.LiveTransportVpnService
import com.zalvarix.dsnana.core.NatFrames
import com.zalvarix.dsnana.stubs.ShadowLocalOnlyHotspot
import com.zalvarix.dsnana.stubs.ShadowVpnServiceBuilder
import com.zalvarix.dsnana.ui.EmulatorActivity
import com.zalvarix.dsnana.ui.settings.AppSettingsPrefs
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class LiveTransportTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Both fakes hold static state shared by every test in the process, so clearing it stops an
     * established tunnel or a hotspot from one test leaking into the next.
     */
    @After fun reset() {
        ShadowLocalOnlyHotspot.hotspot = null
        ShadowVpnServiceBuilder.established = null
    }

    private fun running(block: (EmulatorActivity) -> Unit) = TestRoms.running(folder.root, block = block)

    private fun ip(bytes: ByteArray) = InetAddress.getByAddress(bytes).hostAddress

    /** Turns the setting on from a running screen and answers the VPN consent screen it opens. */
    private fun enableLiveTransport(activity: EmulatorActivity, consent: Boolean) {
        // The pref change reaches the activity only through the main looper, so the consent
        // request can be read only after this idle.
        AppSettingsPrefs.setLiveTransportEnabled(activity, true)
        ShadowLooper.idleMainLooper()
        val request = shadowOf(activity).nextStartedActivityForResult
        // A null prepare result makes the shadowed VpnService.prepare report that consent is
        // already held, so a prepare call made after RESULT_OK finds consent in place.
        if (consent) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, if (consent) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun deniedConsentTurnsTheSettingOff() = running { activity ->
        enableLiveTransport(activity, consent = false)
        assertFalse(AppSettingsPrefs.isLiveTransportEnabled(activity))
        assertEquals(activity.getString(R.string.live_transport_permission_denied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun consentStartsTheTunnelAndTheNatEngineUntilStopped() {
        AppSettingsPrefs.setDsPrimaryDns(context, "9.9.9.9")
        running { activity ->
            enableLiveTransport(activity, consent = true)
            // Drains every queued service start and keeps the last one; last throws if nothing was
            // started, which fails the test at this point.
            val started = generateSequence { shadowOf(activity.application).nextStartedService }.last()
            assertEquals(LiveTransportVpnService::class.java.name, started.component!!.className)
            // Robolectric only records the startService call, so the service is built by hand from
            // that intent; create and startCommand run its lifecycle, and the tunnel is then read
            // from the shadow builder.
            val service = Robolectric.buildService(LiveTransportVpnService::class.java, started).create().startCommand(0, 1)
            val tunnel = ShadowVpnServiceBuilder.established!!
            assertEquals(listOf("10.77.1.1/24"), tunnel.addresses)
            assertEquals(listOf("10.77.1.0/24"), tunnel.routes)
            assertEquals(listOf("9.9.9.9"), tunnel.dnsServers)
            assertTrue(AndroidWifiBridge.isAvailable())
            // The core's UDP goes through the service's engine and its protected socket.
            DatagramSocket(0, InetAddress.getLoopbackAddress()).use { server ->
                server.soTimeout = 5000
                AndroidWifiBridge.sendPacket(NatFrames.udp(NatFrames.client, 5000, NatFrames.loopback, server.localPort, "ping".toByteArray()))
                val packet = DatagramPacket(ByteArray(16), 16)
                server.receive(packet)
                // Replying to the sender's address goes back through the engine, which must turn
                // the datagram into a frame the core can read; receive polls for it for up to 5
                // seconds.
                server.send(DatagramPacket("pong".toByteArray(), 4, packet.socketAddress))
                assertArrayEquals("pong".toByteArray(), NatFrames.udpPayload(NatFrames.receive()))
            }

            // The stop action arrives through onStartCommand with a new start id, and the service
            // is expected to stop itself; the bridge is expected to go unavailable only after
            // destroy.
            service.get().onStartCommand(Intent("com.zalvarix.dsnana.action.STOP_LIVE_TRANSPORT"), 0, 2)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            service.destroy()
            assertFalse(AndroidWifiBridge.isAvailable())
        }
    }

    @Test
    fun wifiProfileTakesDnsFromSettingsOrHostAndTheSoftApAfterThePermission() {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName("192.168.5.20"), 24))
            addRoute(RouteInfo(IpPrefix(InetAddress.getByName("0.0.0.0"), 0), InetAddress.getByName("192.168.5.1")))
            addDnsServer(InetAddress.getByName("8.8.4.4"))
        })
        running { activity ->
            assertEquals("8.8.4.4", ip(DhcpResponder.primaryDns))
            assertEquals("10.77.1.1", ip(DhcpResponder.gatewayIpBytes))
            AppSettingsPrefs.setDsPrimaryDns(activity, "1.1.1.1")
            // The new DNS shows up only after the looper runs, so the responder follows pref
            // changes while the screen is running.
            ShadowLooper.idleMainLooper()
            assertEquals("1.1.1.1", ip(DhcpResponder.primaryDns))

            val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
            // No hotspot: the host's gateway is used.
            activity.onRequestPermissionsResult(1002, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), granted)
            ShadowLooper.idleMainLooper()
            assertEquals("192.168.5.1", ip(DhcpResponder.gatewayIpBytes))
            ShadowLocalOnlyHotspot.hotspot = SoftApConfiguration.Builder().setSsid("DIRECT-ds")
                .setPassphrase("secret123", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build()
            activity.onRequestPermissionsResult(1002, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), granted)
            ShadowLooper.idleMainLooper()
            assertEquals("10.77.1.1", ip(DhcpResponder.gatewayIpBytes))
        }
    }
}
