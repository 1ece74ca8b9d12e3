/*
 * Answers each start from hotspot as read at call time, posted to the given handler or, without
 * one, run at once on the caller's thread.
 */
package com.zalvarix.dsnana.stubs

import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for the device's local-only hotspot (a host part Robolectric leaves unanswered): the
 * hotspot fails (ERROR_GENERIC) unless a test hands it the configuration to start with.
 * Registered for the tests in robolectric.properties.
 */
@Implements(WifiManager::class)
class ShadowLocalOnlyHotspot : ShadowWifiManager() {
    @RealObject private lateinit var manager: WifiManager

    @Implementation
    fun startLocalOnlyHotspot(callback: WifiManager.LocalOnlyHotspotCallback, handler: Handler?) {
        val config = hotspot
        val answer = Runnable {
            if (config == null) callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC)
            else callback.onStarted(ReflectionHelpers.callConstructor(WifiManager.LocalOnlyHotspotReservation::class.java,
                ClassParameter.from(WifiManager::class.java, manager), ClassParameter.from(SoftApConfiguration::class.java, config)))
        }
        if (handler != null) handler.post(answer) else answer.run()
    }

    companion object {
        /** The hotspot that the next start brings up; null: starting fails. */
        @JvmStatic var hotspot: SoftApConfiguration? = null
    }
}
