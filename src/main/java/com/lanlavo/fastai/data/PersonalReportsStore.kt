package com.lanlavo.fastai.data

import android.content.Context
import java.io.File
import org.json.JSONArray

class PersonalReportsStore(context: Context) {
    private val file = File(context.filesDir, FILE_NAME)

    fun list(): List<PersonalReport> {
        if (!file.exists()) return emptyList()
        // A missing, unreadable or malformed file gives an empty list instead of an exception.
        // Array entries that are not objects are skipped.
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
        // Newest goes first, so take() keeps at most MAX_REPORTS and drops the oldest.
        next.add(0, report)
        saveAll(next.take(MAX_REPORTS))
    }

    fun delete(id: String) {
        saveAll(list().filterNot { it.id == id })
    }

    /**
     * Every lookup rereads and parses the whole file.
     */
    fun get(id: String): PersonalReport? = list().firstOrNull { it.id == id }

    private fun saveAll(reports: List<PersonalReport>) {
        // A file that exists but can't be read is kept: list() gave no reports for it, and writing
        // from that list would wipe them. A blank file holds none.
        if (file.exists() && runCatching { JSONArray(file.readText().ifBlank { "[]" }) }.isFailure) return
        // Write errors are caught here, so callers are not told of them.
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
