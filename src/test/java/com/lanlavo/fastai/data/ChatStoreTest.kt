/*
 * Saves chat snapshots through ChatStore and reads them back, checking that messages and
 * conversation are trimmed to their caps, that pending writes and blank answers are dropped, and
 * that clear leaves nothing to load. All steps share one store and one file, so they must run in
 * this order.
 */
package com.lanlavo.fastai.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastai.ui.ChatMessage
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = ChatStore(context)

    /**
     * Each entry's content is its index as a string. With system set, entry 0 has the system role,
     * which shows whether trimming keeps it.
     */
    private fun conversation(size: Int, system: Boolean) = JSONArray().apply {
        for (i in 0 until size) put(JSONObject().put("role", if (i == 0 && system) "system" else "user").put("content", "$i"))
    }

    @Test
    fun trimsAndDropsPendingWrites() {
        val messages = List(305) { ChatMessage(id = "m$it", role = "user", text = "q$it") }
        // Without the pending write dropped before trimming, the newest 300 would lose one more question.
        store.save(messages + ChatMessage(role = "pending_write", text = "POST"), conversation(100, true))
        val snap = store.load()!!
        assertEquals(messages.takeLast(300), snap.messages)
        assertEquals(80, snap.conversation.length())
        assertEquals("system", snap.conversation.getJSONObject(0).getString("role"))
        // Of 100 entries, the system one plus the newest 79 remain (indices 21 to 99). Without a
        // system entry, the newest 80 start at 20.
        assertEquals("21", snap.conversation.getJSONObject(1).getString("content"))

        store.save(messages, conversation(100, false))
        assertEquals("20", store.load()!!.conversation.getJSONObject(0).getString("content"))

        // A file that holds a pending write and a blank answer loads without them; an empty question stays.
        File(context.filesDir, "fastai_chat_state.json").writeText(
            """{"messages":[{"id":"a","role":"pending_write","text":"POST"},{"id":"b","role":"assistant","text":" "},
               {"id":"c","role":"user","text":""}],"conversation":[]}""",
        )
        assertEquals(listOf("c"), store.load()!!.messages.map { it.id })

        store.clear()
        assertNull(store.load())
    }
}
