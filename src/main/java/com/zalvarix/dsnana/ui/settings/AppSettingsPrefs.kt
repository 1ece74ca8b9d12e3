/*
 * Persists the app's user settings in one private SharedPreferences file, with every setting under
 * its own key and a fixed default applied when the key is missing. Each getter reads straight from
 * the file and each setter writes through apply(). The movement control mode and the virtual
 * joystick flag are coupled. Setting the mode also writes the flag, and reading the mode falls
 * back to the flag when no valid mode is stored. Callers can register listeners on the same file
 * to react to changes of any key.
 */
package com.zalvarix.dsnana.ui.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * Schlanke App-Einstellungen (SharedPreferences).
 */
object AppSettingsPrefs {
    /**
     * Every accessor goes through prefs(), so all keys below live in this one file.
     */
    private const val PREFS_NAME = "dsnana_settings"
    /**
     * The keys are public, so change listeners can compare the changed key against them.
     */
    const val KEY_DIAGNOSTICS_OVERLAY = "diagnostics_overlay"
    const val KEY_VIRTUAL_JOYSTICK = "virtual_joystick"
    const val KEY_MOVEMENT_CONTROL_MODE = "movement_control_mode"
    const val KEY_FLOATING_MINI_SCREEN = "floating_mini_screen"
    const val KEY_HIDE_ON_SCREEN_CONTROLS = "hide_on_screen_controls"
    const val KEY_AUTO_HIDE_CONTROLS_WITH_CONTROLLER = "auto_hide_controls_with_controller"
    const val KEY_LIVE_TRANSPORT = "live_transport"
    const val KEY_DS_PRIMARY_DNS = "ds_primary_dns"
    const val KEY_DS_SECONDARY_DNS = "ds_secondary_dns"
    const val KEY_ROM_DIRECTORY_URI = "rom_directory_uri"
    const val KEY_UPSCALER_METHOD = "upscaler_method"
    const val KEY_RENDER_SCALE = "render_scale"
    /**
     * These are the only two values getMovementControlMode returns for KEY_MOVEMENT_CONTROL_MODE.
     */
    const val MOVEMENT_CONTROL_DPAD = "dpad"
    const val MOVEMENT_CONTROL_THUMBSTICK = "thumbstick"

    /**
     * The file is looked up per call, so this object never holds on to a Context.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Diagnose-Overlay angezeigt? Default: aus. */
    fun isDiagnosticsOverlayEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DIAGNOSTICS_OVERLAY, false)

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a
     * getter called right after already sees the new value.
     */
    fun setDiagnosticsOverlayEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_DIAGNOSTICS_OVERLAY, enabled).apply()
    }

    /** Virtuelles Joystick im Spiel aktiv? Default: an. */
    fun isVirtualJoystickEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_VIRTUAL_JOYSTICK, true)

    /**
     * This writes only the flag; once a valid mode is stored, getMovementControlMode ignores this
     * flag.
     */
    fun setVirtualJoystickEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_VIRTUAL_JOYSTICK, enabled).apply()
    }

    /**
     * A stored mode counts only if it matches one of the two constants; otherwise the joystick
     * flag decides. For example, stored "foo" with the flag false yields dpad, and a fresh install
     * yields thumbstick because the flag defaults to true.
     */
    fun getMovementControlMode(context: Context): String {
        val p = prefs(context)
        val stored = p.getString(KEY_MOVEMENT_CONTROL_MODE, null)
        if (stored == MOVEMENT_CONTROL_THUMBSTICK || stored == MOVEMENT_CONTROL_DPAD) return stored
        return if (p.getBoolean(KEY_VIRTUAL_JOYSTICK, true)) {
            MOVEMENT_CONTROL_THUMBSTICK
        } else {
            MOVEMENT_CONTROL_DPAD
        }
    }

    /**
     * Anything other than "dpad" is normalized to thumbstick, so "stick" is stored as thumbstick.
     * The flag is written in the same edit, so isVirtualJoystickEnabled stays consistent with the
     * mode.
     */
    fun setMovementControlMode(context: Context, mode: String) {
        val normalizedMode = if (mode == MOVEMENT_CONTROL_DPAD) {
            MOVEMENT_CONTROL_DPAD
        } else {
            MOVEMENT_CONTROL_THUMBSTICK
        }
        prefs(context).edit()
            .putString(KEY_MOVEMENT_CONTROL_MODE, normalizedMode)
            .putBoolean(KEY_VIRTUAL_JOYSTICK, normalizedMode == MOVEMENT_CONTROL_THUMBSTICK)
            .apply()
    }

    /** Mini-Touch-Screen im Spiel sichtbar? Default: an. */
    fun isFloatingMiniScreenEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_FLOATING_MINI_SCREEN, true)

    fun setFloatingMiniScreenEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_FLOATING_MINI_SCREEN, enabled).apply()
    }

    /** On-Screen-Bedienelemente dauerhaft ausblenden? Default: aus. */
    fun isOnScreenControlsHidden(context: Context): Boolean =
        prefs(context).getBoolean(KEY_HIDE_ON_SCREEN_CONTROLS, false)

    fun setOnScreenControlsHidden(context: Context, hidden: Boolean) {
        prefs(context).edit().putBoolean(KEY_HIDE_ON_SCREEN_CONTROLS, hidden).apply()
    }

    /** Touch-Bedienelemente ausblenden, sobald ein physikalischer Controller verbunden ist? Default: an. */
    fun isAutoHideControlsWithControllerEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_HIDE_CONTROLS_WITH_CONTROLLER, true)

    fun setAutoHideControlsWithControllerEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_HIDE_CONTROLS_WITH_CONTROLLER, enabled).apply()
    }

    /** Live-Transport aktiv? Default: aus. */
    fun isLiveTransportEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_LIVE_TRANSPORT, false)

    fun setLiveTransportEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_LIVE_TRANSPORT, enabled).apply()
    }

    /** Primärer DS-DNS (getrimmt); Default: leer. */
    fun getDsPrimaryDns(context: Context): String =
        prefs(context).getString(KEY_DS_PRIMARY_DNS, "")?.trim().orEmpty()

    /**
     * The value is trimmed on write and again on read, so "  abc " is stored and returned as
     * "abc".
     */
    fun setDsPrimaryDns(context: Context, value: String) {
        prefs(context).edit().putString(KEY_DS_PRIMARY_DNS, value.trim()).apply()
    }

    /**
     * Same trimming and empty default as the primary entry.
     */
    fun getDsSecondaryDns(context: Context): String =
        prefs(context).getString(KEY_DS_SECONDARY_DNS, "")?.trim().orEmpty()

    fun setDsSecondaryDns(context: Context, value: String) {
        prefs(context).edit().putString(KEY_DS_SECONDARY_DNS, value.trim()).apply()
    }

    /**
     * The listener fires for changes to any key in this file, and it must be removed by passing
     * the same instance to unregisterListener.
     */
    fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs(context).registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs(context).unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Returns null when the key was never set or was set to null.
     */
    fun getRomDirectoryUri(context: Context): String? =
        prefs(context).getString(KEY_ROM_DIRECTORY_URI, null)

    fun setRomDirectoryUri(context: Context, uri: String?) {
        // Passing null to putString removes the key, so a later getRomDirectoryUri returns null.
        prefs(context).edit().putString(KEY_ROM_DIRECTORY_URI, uri).apply()
    }

    /** Upscaling-Methode (Default: nearest). */
    fun getUpscalerMethod(context: Context): String =
        prefs(context).getString(KEY_UPSCALER_METHOD, "nearest") ?: "nearest"

    /**
     * The method is stored unchecked, and the getter returns any stored string as it is.
     */
    fun setUpscalerMethod(context: Context, method: String) {
        prefs(context).edit().putString(KEY_UPSCALER_METHOD, method).apply()
    }

    /** Interne Render-Skalierung (Default: 1). */
    fun getRenderScale(context: Context): Int =
        prefs(context).getInt(KEY_RENDER_SCALE, 1)

    /**
     * There is no range check, so any Int, including zero or negative values, is stored and
     * returned unchanged.
     */
    fun setRenderScale(context: Context, scale: Int) {
        prefs(context).edit().putInt(KEY_RENDER_SCALE, scale).apply()
    }
}
