/*
 * Lists the selectable accent colours, each tying a stored string key and a display label to a
 * theme overlay style and three colour resources. fromKey turns a stored key back into an entry,
 * and ThemePrefs and AccentPickerSheet read these fields to save, apply and show the choice.
 */
package com.zalvarix.dsnana.ui.theme

import com.zalvarix.dsnana.R

/**
 * The key is the value that gets saved, so renaming one makes earlier saved choices fall back to
 * CYAN.
 */
enum class AccentColor(
    val key: String,
    val displayName: String,
    val themeOverlay: Int,
    val colorRes: Int,
    val colorDimRes: Int,
    val colorBgRes: Int,
) {
    CYAN(
        key = "cyan",
        displayName = "Neon Cyan",
        themeOverlay = R.style.Theme_Dsnana_Cyan,
        colorRes = R.color.accent_cyan,
        colorDimRes = R.color.accent_cyan_dim,
        colorBgRes = R.color.accent_cyan_bg,
    ),
    PURPLE(
        key = "purple",
        displayName = "Electric Purple",
        themeOverlay = R.style.Theme_Dsnana_Purple,
        colorRes = R.color.accent_purple,
        colorDimRes = R.color.accent_purple_dim,
        colorBgRes = R.color.accent_purple_bg,
    ),
    PINK(
        key = "pink",
        displayName = "Hot Pink",
        themeOverlay = R.style.Theme_Dsnana_Pink,
        colorRes = R.color.accent_pink,
        colorDimRes = R.color.accent_pink_dim,
        colorBgRes = R.color.accent_pink_bg,
    ),
    GREEN(
        key = "green",
        displayName = "Lime Green",
        themeOverlay = R.style.Theme_Dsnana_Green,
        colorRes = R.color.accent_green,
        colorDimRes = R.color.accent_green_dim,
        colorBgRes = R.color.accent_green_bg,
    ),
    ORANGE(
        key = "orange",
        displayName = "Sunset Orange",
        themeOverlay = R.style.Theme_Dsnana_Orange,
        colorRes = R.color.accent_orange,
        colorDimRes = R.color.accent_orange_dim,
        colorBgRes = R.color.accent_orange_bg,
    ),
    BLUE(
        key = "blue",
        displayName = "Ice Blue",
        themeOverlay = R.style.Theme_Dsnana_Blue,
        colorRes = R.color.accent_blue,
        colorDimRes = R.color.accent_blue_dim,
        colorBgRes = R.color.accent_blue_bg,
    );

    companion object {
        /**
         * Matches the exact, case-sensitive key, and any unknown key yields CYAN instead of
         * failing: "cyan" gives CYAN, and "Cyan" or "red" also give CYAN.
         */
        fun fromKey(key: String): AccentColor =
            entries.firstOrNull { it.key == key } ?: CYAN
    }
}
