/*
 * Holds the fixed tunnel addresses and at most one local-only hotspot reservation. start releases
 * any earlier reservation before asking for a new one, and its callbacks run on the main thread
 * through the Handler passed to the request. stop closes and forgets the reservation, so calling
 * it repeatedly is harmless.
 */
package com.zalvarix.dsnana.core

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import com.zalvarix.dsnana.utils.FileLogger

/**
 * The emulated handheld's addresses on the VPN tunnel (10.77.SUBNET_OCTET.0/24) and the host's
 * local-only hotspot.
 */
object SoftApManager {
    private const val TAG = "SoftApManager"
    const val SUBNET_OCTET = 1
    val gatewayIp = "10.77.$SUBNET_OCTET.1"
    val clientIp = "10.77.$SUBNET_OCTET.2"

    data class Info(val ssid: String?, val psk: String?, val gatewayIp: String)

    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null

    /** Starts a local-only hotspot; onResult gets its name and key, or null when it fails. */
    fun start(context: Context, onResult: (Info?) -> Unit) {
        stop()
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        try {
            // checkNotNull throws IllegalStateException when no WifiManager is available; the
            // catch below turns that, or anything the start call throws, into a null result, just
            // as onFailed does.
            checkNotNull(wifi) { "no WifiManager" }.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(started: WifiManager.LocalOnlyHotspotReservation) {
                    reservation = started
                    @Suppress("DEPRECATION")
                    val config = started.wifiConfiguration
                    // When the reservation has no configuration, Info carries a null ssid and psk,
                    // yet onResult still receives a non-null Info.
                    onResult(Info(config?.SSID, config?.preSharedKey, gatewayIp))
                }

                override fun onFailed(reason: Int) {
                    FileLogger.w(TAG, "start: hotspot failed, reason=$reason")
                    onResult(null)
                }
            }, Handler(Looper.getMainLooper()))
        } catch (e: Exception) {
            FileLogger.e(TAG, "start: hotspot unavailable", e)
            onResult(null)
        }
    }

    fun stop() {
        reservation?.close()
        reservation = null
    }
}
