@file:JvmName("ManagerApiClientKt")

package com.lanlavo.fastai.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun JSONObject.optPartnerId(): Int =
    optIntAny("partner_id", "partnerId", "PartnerId")

/**
 * Returns the first non-zero value across keys in order; zero counts as absent, strings are
 * trimmed and parsed, and 0 means none found.
 */
fun JSONObject.optIntAny(vararg keys: String): Int {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        val raw = opt(key)
        when (raw) {
            is Number -> raw.toInt().takeIf { it != 0 }?.let { return it }
            is String -> raw.trim().toIntOrNull()?.takeIf { it != 0 }?.let { return it }
            else -> optInt(key).takeIf { it != 0 }?.let { return it }
        }
    }
    for (key in keys) {
        val v = optInt(key)
        if (v != 0) return v
    }
    return 0
}

/**
 * Keeps only positive integers; non-numeric or non-positive entries are dropped.
 */
fun JSONObject.optStringList(key: String): List<Int> {
    val arr = optJSONArray(key) ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            val v = arr.optInt(i, 0)
            if (v > 0) add(v)
        }
    }
}

@Throws(JSONException::class)
fun JSONArray.toPretty(): String = toString(2)
