/*
 * Maps the theme choice to and from the string stored under one SharedPreferences key.
 */
package com.lanlavo.fastai.util

import android.content.SharedPreferences

/** Избор на тема; стойността се пази в [SharedPreferences]. */
enum class AppThemeMode(val prefValue: String, val label: String) {
    SYSTEM("system", "От устройството"),
    DARK("dark", "Тъмна"),
    LIGHT("light", "Светла"),
    ;

    companion object {
        const val PREF_APP_THEME_MODE = "app_theme_mode"

        /**
         * Matching is exact and case-sensitive, and a missing or unknown value falls back to
         * SYSTEM.
         */
        fun fromPrefValue(value: String?): AppThemeMode =
            entries.find { it.prefValue == value } ?: SYSTEM

        fun fromPrefs(prefs: SharedPreferences): AppThemeMode =
            fromPrefValue(prefs.getString(PREF_APP_THEME_MODE, null))
    }
}
