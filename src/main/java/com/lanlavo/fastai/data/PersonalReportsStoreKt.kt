@file:JvmName("PersonalReportsStoreKt")

package com.lanlavo.fastai.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun PersonalReport.toJson(): JSONObject {
    val calls = JSONArray()
    tools.forEach { call ->
        calls.put(JSONObject().put("name", call.name).put("arguments", call.argumentsJson))
    }
    // These keys must match the ones read in toPersonalReport.
    return JSONObject()
        .put("id", id)
        .put("title", title)
        .put("source_question", sourceQuestion)
        .put("tools", calls)
        .put("period_mode", periodMode)
        .put("created_at", createdAt)
}

fun JSONObject.toPersonalReport(): PersonalReport {
    val toolsArr = optJSONArray("tools") ?: JSONArray()
    val tools = buildList {
        for (i in 0 until toolsArr.length()) {
            val item = toolsArr.optJSONObject(i) ?: continue
            val name = item.optString("name")
            if (name.isNotBlank()) {
                // Calls with a blank name are dropped, and blank arguments become "{}".
                add(SavedToolCall(name, item.optString("arguments").ifBlank { "{}" }))
            }
        }
    }
    return PersonalReport(
        id = optString("id").ifBlank { UUID.randomUUID().toString() },
        title = optString("title").ifBlank { "Лична справка" },
        sourceQuestion = optString("source_question"),
        tools = tools,
        periodMode = optString("period_mode").ifBlank { "fixed" },
        createdAt = optLong("created_at", System.currentTimeMillis())
    )
}
