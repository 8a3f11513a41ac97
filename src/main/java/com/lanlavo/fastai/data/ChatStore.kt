/*
 * Persists chat state as one JSON object in the app's private files directory and restores it
 * later. save drops pending_write entries, keeps only the newest UI messages, trims the model
 * conversation and rewrites the whole file. load reverses this and returns null when the file is
 * missing or unreadable. Saved tool calls are read back through toSavedTools, and clear deletes
 * the file.
 */
package com.lanlavo.fastai.data

import android.content.Context
import com.lanlavo.fastai.ui.ChatMessage
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat holatini saqlash va qayta tiklash (oddiy JSON faylda).
 *
 * Saqlanadi:
 *  - UI ro'yxati (matn + javob ostidagi buyruq kartalari)
 *  - LLM tarixi (tizim xabari ham kiradi)
 *
 * Saqlanmaydi:
 *  - "pending_write" (tasdiqlash kutilayotgan) xabarlari
 */
class ChatStore(context: Context) {

    data class Snapshot(val messages: List<ChatMessage>, val conversation: JSONArray)

    private val file: File = File(context.filesDir, FILE_NAME)

    /**
     * Any parse or read error is caught, so a corrupt file gives null just like a missing one.
     */
    fun load(): Snapshot? {
        if (!file.exists()) return null
        return runCatching {
            val root = JSONObject(file.readText())
            val uiArr = root.optJSONArray("messages") ?: JSONArray()
            val messages = buildList {
                for (i in 0 until uiArr.length()) {
                    val o = uiArr.optJSONObject(i) ?: continue
                    val role = o.optString("role")
                    if (role == "pending_write") continue
                    val text = o.optString("text")
                    // Blank non-user messages are skipped, but a user message is kept even with
                    // empty text.
                    if (text.isBlank() && role != "user") continue
                    // A missing id gets a fresh random UUID, so such messages get a different id
                    // on each load.
                    add(
                        ChatMessage(
                            id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                            role = role,
                            text = text,
                            recipeTools = o.optJSONArray("recipe_tools").toSavedTools(),
                            sourceQuestion = o.optString("source_question"),
                        )
                    )
                }
            }
            val conversation = root.optJSONArray("conversation") ?: JSONArray()
            Snapshot(messages, conversation)
        }.getOrNull()
    }

    fun save(messages: List<ChatMessage>, conversation: JSONArray) {
        // Failures are swallowed, so callers never learn that a save was lost.
        runCatching {
            val uiArr = JSONArray()
            // Kutilayotgan yozish xabarlarini saqlamaymiz.
            val visible = messages.filter { it.role != "pending_write" }
            // Keeps the newest 300, dropping the oldest from the front.
            val limited = if (visible.size > MAX_UI_MESSAGES) visible.takeLast(MAX_UI_MESSAGES) else visible
            limited.forEach { msg ->
                val toolsArr = JSONArray()
                msg.recipeTools.forEach { tool ->
                    toolsArr.put(JSONObject().put("name", tool.name).put("arguments", tool.argumentsJson))
                }
                uiArr.put(
                    JSONObject()
                        .put("id", msg.id)
                        .put("role", msg.role)
                        .put("text", msg.text)
                        .put("recipe_tools", toolsArr)
                        .put("source_question", msg.sourceQuestion)
                )
            }
            val convArr = trimConversation(conversation)
            val root = JSONObject().put("messages", uiArr).put("conversation", convArr)
            file.writeText(root.toString())
        }
    }

    fun clear() {
        runCatching { if (file.exists()) file.delete() }
    }

    /** Oxirgi xabarlarni qoldirib, suhbatni (system + tail) cheklash. */
    private fun trimConversation(src: JSONArray): JSONArray {
        // Short histories are returned as the same array, not a copy.
        if (src.length() <= MAX_CONV_MESSAGES) return src
        val out = JSONArray()
        var start = 0
        // system xabari (birinchi element) har doim saqlansin
        val first = src.optJSONObject(0)
        if (first != null && first.optString("role") == "system") {
            out.put(first)
            start = 1
        }
        // With 100 entries and a leading system message, keepFrom is 100 - (80 - 1) = 21, so 79
        // tail entries plus system make 80. Without a system message, keepFrom is 20.
        val keepFrom = (src.length() - (MAX_CONV_MESSAGES - out.length())).coerceAtLeast(start)
        for (i in keepFrom until src.length()) out.put(src.get(i))
        return out
    }

    companion object {
        private const val FILE_NAME = "fastai_chat_state.json"
        private const val MAX_UI_MESSAGES = 300
        private const val MAX_CONV_MESSAGES = 80
    }
}

/**
 * A null array gives an empty list.
 */
internal fun JSONArray?.toSavedTools(): List<SavedToolCall> {
    if (this == null) return emptyList()
    return buildList {
        for (i in 0 until length()) {
            val o = optJSONObject(i) ?: continue
            val name = o.optString("name")
            // Entries with a blank name are dropped, and blank arguments become "{}".
            if (name.isNotBlank()) add(SavedToolCall(name, o.optString("arguments").ifBlank { "{}" }))
        }
    }
}
