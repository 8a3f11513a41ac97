/*
 * Keeps personal reports as one JSON array in a file in the app's files directory. Each call
 * rereads the whole file through list(), and add and delete then rewrite it through saveAll, so
 * nothing is cached in memory. Reports come back newest first by createdAt, at most 100 kept. The
 * extension functions convert a report to and from JSON, filling defaults for missing fields.
 */
package com.lanlavo.fastai.data

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PersonalReportsStore(context: Context) {
    private val file = File(context.filesDir, FILE_NAME)

    fun list(): List<PersonalReport> {
        if (!file.exists()) return emptyList()
        // Any parse failure, including a file that holds no JSON array, yields an empty list
        // instead of throwing.
        return runCatching {
            val arr = JSONArray(file.readText())
            buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    add(item.toPersonalReport())
                }
            }.sortedByDescending { it.createdAt }
        }.getOrDefault(emptyList())
    }

    fun add(report: PersonalReport) {
        val next = list().toMutableList()
        // The new report goes first, so once 100 are stored take drops the last, oldest stored
        // report.
        next.add(0, report)
        saveAll(next.take(MAX_REPORTS))
    }

    fun delete(id: String) {
        saveAll(list().filterNot { it.id == id })
    }

    fun get(id: String): PersonalReport? = list().firstOrNull { it.id == id }

    private fun saveAll(reports: List<PersonalReport>) {
        // A file that exists but can't be read is kept: list() gave no reports for it, and writing
        // from that list would wipe them. A blank file holds none.
        if (file.exists() && runCatching { JSONArray(file.readText().ifBlank { "[]" }) }.isFailure) return
        // Write errors are swallowed, so add and delete give no sign of failure.
        runCatching {
            val arr = JSONArray()
            reports.forEach { arr.put(it.toJson()) }
            file.writeText(arr.toString())
        }
    }

    companion object {
        private const val FILE_NAME = "fastai_personal_reports.json"
        private const val MAX_REPORTS = 100
    }
}

fun PersonalReport.toJson(): JSONObject {
    val calls = JSONArray()
    tools.forEach { call ->
        calls.put(JSONObject().put("name", call.name).put("arguments", call.argumentsJson))
    }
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
                // Calls with a blank name are dropped, and blank arguments become an empty JSON
                // object.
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
