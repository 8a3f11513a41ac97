/*
 * Stores a required minimum version code and name in the "fastai_settings" preferences and checks
 * the installed build against them. storeRequirement writes both keys. isUpdateRequired reads them
 * and returns null when no positive code is stored or when VERSION_CODE already meets it, clearing
 * the stale entry in that case. Otherwise it builds an AppUpdateRequired that describes both
 * versions.
 */
package com.lanlavo.fastai.update

import android.content.Context
import android.content.SharedPreferences
import com.lanlavo.fastai.BuildConfig

object AppUpdateGate {

    const val PREF_REQUIRED_CODE = "manager_required_app_version_code"

    const val PREF_REQUIRED_NAME = "manager_required_app_version_name"

    fun prefs(context: Context): SharedPreferences =

        context.getSharedPreferences("fastai_settings", Context.MODE_PRIVATE)



    fun storeRequirement(prefs: SharedPreferences, code: Int, name: String) {

        prefs.edit()

            .putInt(PREF_REQUIRED_CODE, code)

            .putString(PREF_REQUIRED_NAME, name)

            .apply()

    }



    fun clearRequirement(prefs: SharedPreferences) {

        prefs.edit()

            .remove(PREF_REQUIRED_CODE)

            .remove(PREF_REQUIRED_NAME)

            .apply()

    }



    fun isUpdateRequired(context: Context): AppUpdateRequired? {

        val prefs = prefs(context)

        val requiredCode = prefs.getInt(PREF_REQUIRED_CODE, 0)

        // A missing key reads as 0, so a zero or negative stored code counts as no requirement.
        if (requiredCode <= 0) return null

        val installedCode = BuildConfig.VERSION_CODE

        // The installed build already satisfies the requirement, so the stored one is stale
        if (installedCode >= requiredCode) {

            clearRequirement(prefs)

            return null

        }

        // A missing name becomes empty, and the result then falls back to the code, so code 42
        // yields the name "42" while the message still shows the empty name.
        val requiredName = prefs.getString(PREF_REQUIRED_NAME, "")?.trim().orEmpty()

        val installedName = BuildConfig.VERSION_NAME

        val message = buildString {

            append("Инсталирана е ")

            append(installedName)

            append(" (code ")

            append(installedCode)

            append("). Мениджърът изисква ")

            append(requiredName)

            append(" (code ")

            append(requiredCode)

            append(").")

        }

        return AppUpdateRequired(

            message = message,

            requiredVersionCode = requiredCode,

            requiredVersionName = requiredName.ifBlank { requiredCode.toString() },

        )

    }

}
