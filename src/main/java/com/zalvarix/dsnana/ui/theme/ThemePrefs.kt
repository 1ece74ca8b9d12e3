/*
 * Saves the chosen accent under one string key in a private SharedPreferences file, and applies
 * that accent's theme overlay to a Context's theme.
 */
package com.zalvarix.dsnana.ui.theme

import android.content.Context
import android.content.SharedPreferences

object ThemePrefs {
    private const val PREFS_NAME = "dsnana_theme"
    private const val KEY_ACCENT = "accent_color"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getAccent(context: Context): AccentColor {
        // Because the default is non-null and setAccent never stores null, the !! holds even when
        // nothing has been saved yet.
        val key = prefs(context).getString(KEY_ACCENT, AccentColor.CYAN.key)!!
        return AccentColor.fromKey(key)
    }

    fun setAccent(context: Context, accent: AccentColor) {
        prefs(context).edit().putString(KEY_ACCENT, accent.key).apply()
    }

    fun applyAccent(context: Context) {
        // Forcing the overlay replaces attributes already in the theme. Views inflated before this
        // call keep their old colours.
        context.theme.applyStyle(getAccent(context).themeOverlay, true)
    }
}
