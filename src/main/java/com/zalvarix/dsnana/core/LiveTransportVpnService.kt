/*
 * Runs an Android VPN service that routes the 10.77.<subnet>.0/24 network through a tunnel and
 * passes traffic handling to a UserspaceNatEngine installed into AndroidWifiBridge. Callers use
 * the companion: prepare obtains user consent, start sends an intent carrying the DNS extras, and
 * stop sends the stop action, which onStartCommand handles. startTransport establishes the tunnel,
 * swaps it into the tunnel field and replaces the engine. onDestroy removes the engine from the
 * bridge, shuts it down and closes the tunnel, so the tunnel and engine fields are the state these
 * paths share.
 */
package com.zalvarix.dsnana.core

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.zalvarix.dsnana.utils.FileLogger
import java.io.IOException

class LiveTransportVpnService : VpnService() {
    /**
     * Descriptor from the latest successful establish; null before the first one and after
     * closeTunnel.
     */
    private var tunnel: ParcelFileDescriptor? = null
    /**
     * Engine currently installed in AndroidWifiBridge; replaced on each successful start and
     * cleared in onDestroy.
     */
    private var engine: UserspaceNatEngine? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        FileLogger.i(TAG, "onStartCommand: action=${intent?.action}, flags=$flags, startId=$startId")

        // Only the stop action is matched here; any other action, including the start action or a
        // null intent, falls through to starting the transport.
        when (intent?.action) {
            ACTION_STOP -> {
                FileLogger.i(TAG, "Received STOP action - stopping service")
                stopSelf()
                return START_NOT_STICKY
            }
        }

        // With a null intent both values are null, so no DNS server is added.
        val primaryDns = intent?.getStringExtra("primary_dns")
        val secondaryDns = intent?.getStringExtra("secondary_dns")
        FileLogger.i(TAG, "Starting transport service: primaryDns=$primaryDns, secondaryDns=$secondaryDns")
        startTransport(primaryDns, secondaryDns)
        return START_STICKY
    }

    override fun onDestroy() {
        FileLogger.i(TAG, "onDestroy: Cleaning up VPN service resources")
        // The bridge is cleared before the engine shuts down, so the bridge no longer holds an
        // engine that is stopping.
        AndroidWifiBridge.installTransport(null)
        engine?.let {
            FileLogger.d(TAG, "Shutting down transport: ${it.javaClass.simpleName}")
            it.shutdown()
        }
        engine = null
        closeTunnel()
        super.onDestroy()
    }

    override fun onRevoke() {
        // stopSelf leads to onDestroy, which releases the engine and the tunnel.
        FileLogger.w(TAG, "VPN revoked by system - stopping service")
        stopSelf()
        super.onRevoke()
    }

    private fun startTransport(primaryDns: String?, secondaryDns: String?) {
        val gatewayIp = SoftApManager.gatewayIp
        val subnet = SoftApManager.SUBNET_OCTET

        FileLogger.i(TAG, "Starting VPN transport: gateway=$gatewayIp, subnet=10.77.$subnet.0/24, primaryDns=$primaryDns, secondaryDns=$secondaryDns")

        val builder = Builder()
            .setSession("dsnana-live-transport")
            .setMtu(1500)
            .addAddress(gatewayIp, PREFIX_LENGTH)
            .addRoute("10.77.$subnet.0", PREFIX_LENGTH)
        // Null or blank DNS values are skipped rather than added.
        if (!primaryDns.isNullOrBlank()) builder.addDnsServer(primaryDns)
        if (!secondaryDns.isNullOrBlank()) builder.addDnsServer(secondaryDns)

        // establish returns null when the app has not been prepared for VPN use; in that case the
        // previous tunnel and engine are left in place.
        val fd = builder.establish()
        if (fd == null) {
            FileLogger.e(TAG, "Failed to establish VPN tunnel - Builder.establish() returned null")
            return
        } else {
            FileLogger.i(TAG, "VPN tunnel established successfully")
        }
        // The old tunnel is closed only after a new one exists.
        closeTunnel()
        tunnel = fd

        engine?.let {
            FileLogger.d(TAG, "Shutting down previous transport before creating new one")
            it.shutdown()
        }

        // protect keeps each socket the engine opens outside the VPN, so its traffic does not loop
        // back into the tunnel; the result is returned so the engine can see whether protection
        // succeeded.
        val nextEngine = UserspaceNatEngine(
            protectDatagramSocket = { socket ->
                val protected = protect(socket)
                FileLogger.d(TAG, "Protecting UDP socket: protected=$protected")
                protected
            },
            protectSocket = { socket ->
                val protected = protect(socket)
                FileLogger.d(TAG, "Protecting TCP socket: protected=$protected")
                protected
            }
        )

        FileLogger.i(TAG, "Installing new UserspaceNatEngine transport")
        AndroidWifiBridge.installTransport(nextEngine)
        engine = nextEngine
    }

    private fun closeTunnel() {
        val currentTunnel = tunnel
        // The field is cleared before close, so a failing close is not attempted a second time.
        if (currentTunnel == null) return

        FileLogger.d(TAG, "Closing existing VPN tunnel")
        tunnel = null
        try {
            currentTunnel.close()
        } catch (e: IOException) {
            FileLogger.e(TAG, "Error closing VPN tunnel", e)
        } finally {
            FileLogger.d(TAG, "VPN tunnel closed successfully")
        }
    }

    companion object {
        private const val TAG = "LiveTransportVpnService"
        const val PREFIX_LENGTH = 24
        private const val ACTION_START = "com.zalvarix.dsnana.action.START_LIVE_TRANSPORT"
        private const val ACTION_STOP = "com.zalvarix.dsnana.action.STOP_LIVE_TRANSPORT"

        /**
         * Returns null when consent is already granted; otherwise it returns an intent that must
         * be shown to the user first.
         */
        fun prepare(context: Context): Intent? = VpnService.prepare(context.applicationContext)

        fun start(context: Context, primaryDns: String?, secondaryDns: String?) {
            FileLogger.i(TAG, "Starting LiveTransport VPN service: primaryDns=$primaryDns, secondaryDns=$secondaryDns")
            context.startService(
                Intent(context, LiveTransportVpnService::class.java).apply {
                    action = ACTION_START
                    putExtra("primary_dns", primaryDns)
                    putExtra("secondary_dns", secondaryDns)
                },
            )
        }

        /**
         * The stop request goes through startService with the stop action, so onStartCommand
         * handles it and calls stopSelf.
         */
        fun stop(context: Context) {
            FileLogger.i(TAG, "Stopping LiveTransport VPN service")
            context.startService(
                Intent(context, LiveTransportVpnService::class.java).apply {
                    action = ACTION_STOP
                },
            )
        }
    }
}
