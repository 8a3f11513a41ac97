@file:JvmName("ChatStoreKt")

package com.lanlavo.fastai.data

import org.json.JSONArray

internal fun JSONArray?.toSavedTools(): List<SavedToolCall> {
    if (this == null) return emptyList()
    return buildList {
        for (i in 0 until length()) {
            val o = optJSONObject(i) ?: continue
            val name = o.optString("name")
            // Entries without a name are skipped; blank arguments become an empty JSON object.
            if (name.isNotBlank()) add(SavedToolCall(name, o.optString("arguments").ifBlank { "{}" }))
        }
    }
}
