/*
 * Keeps the default object and partner, each an id with a name, that delivery requests fill in,
 * all in one private preferences file. Readers take the SharedPreferences returned by prefs(),
 * while setters and clear() take a Context. An unset id reads as 0 and an unset name as an empty
 * string, so isConfigured() is true only after both ids were stored as positive values. Writes use
 * apply(), which saves to disk in the background.
 */
package com.lanlavo.fastai.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Дефолтный объект и партнёр, которые подставляются в запросы на доставку.
 * Пишутся через `setObject()` / `setPartner()`.
 */
object DeliveryRequestPreferences {

    private const val PREFS = "fastai_settings"

    // Объект
    const val PREF_OBJECT_ID = "delivery_request_object_id"
    const val PREF_OBJECT_NAME = "delivery_request_object_name"

    // Партнер
    const val PREF_PARTNER_ID = "delivery_request_partner_id"
    const val PREF_PARTNER_NAME = "delivery_request_partner_name"

    /**
     * applicationContext makes any Context, an Activity included, resolve to the same app-wide
     * preferences file.
     */
    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun objectId(prefs: SharedPreferences): Int = prefs.getInt(PREF_OBJECT_ID, 0)
    /**
     * A missing or null value becomes "", and surrounding spaces are stripped, so "  Site A "
     * reads back as "Site A".
     */
    fun objectName(prefs: SharedPreferences): String = prefs.getString(PREF_OBJECT_NAME, "")?.trim().orEmpty()

    fun partnerId(prefs: SharedPreferences): Int = prefs.getInt(PREF_PARTNER_ID, 0)
    fun partnerName(prefs: SharedPreferences): String = prefs.getString(PREF_PARTNER_NAME, "")?.trim().orEmpty()

    /**
     * 0 is the unset default, so an id of 0 or below counts as unconfigured; names are not
     * checked.
     */
    fun isConfigured(prefs: SharedPreferences): Boolean =
        objectId(prefs) > 0 && partnerId(prefs) > 0

    /**
     * Id and name go through one editor, so apply() saves them together.
     */
    fun setObject(context: Context, id: Int, name: String) {
        prefs(context).edit()
            .putInt(PREF_OBJECT_ID, id)
            .putString(PREF_OBJECT_NAME, name.trim())
            .apply()
    }

    fun setPartner(context: Context, id: Int, name: String) {
        prefs(context).edit()
            .putInt(PREF_PARTNER_ID, id)
            .putString(PREF_PARTNER_NAME, name.trim())
            .apply()
    }

    fun clear(context: Context) {
        // Only these four keys are removed; other keys in the same file stay.
        prefs(context).edit()
            .remove(PREF_OBJECT_ID).remove(PREF_OBJECT_NAME)
            .remove(PREF_PARTNER_ID).remove(PREF_PARTNER_NAME)
            .apply()
    }
}
