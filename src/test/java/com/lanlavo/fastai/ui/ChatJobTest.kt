/*
 * Exercises the chat screen end to end through MainActivity: questions answered with tool results,
 * spend limiting, persistence and clearing, confirmed or cancelled writes, per-message copy,
 * speech and voice input, multi-select share, CSV export, and saving answers as personal reports.
 * The rule chain starts StandIns first, then marks the channel ready, then launches the activity.
 * The questions spell out a tool name with JSON arguments. Each test waits for a result header
 * naming that tool before checking the UI, the stored chat file, or rows in the StandIns database.
 */
package com.lanlavo.fastai.ui

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastai.MainActivity
import com.lanlavo.fastai.StandIns
import com.lanlavo.fastai.data.ChatStore
import com.lanlavo.fastai.data.ManagerApiClient
import com.lanlavo.fastai.data.PersonalReportsStore
import com.lanlavo.fastai.data.SavedToolCall
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 5–8: the chat through MainActivity against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class ChatJobTest {
    private val standIns = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    /** The channel is made ready before the activity starts, so Home offers the chat. */
    private val channelReady = object : ExternalResource() {
        override fun before() {
            standIns.settings.applyChannelStatus(ManagerApiClient(standIns.settings).status())
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(channelReady).around(compose)

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val stock = """stock_report {"object_id": 1}"""

    /**
     * Answers arrive asynchronously, so every step waits up to 30 s for a node containing the text
     * before asserting.
     */
    private fun waitText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun openChat() {
        waitText("Чат с AI")
        compose.onNodeWithText("Чат с AI").performClick()
    }

    private fun ask(text: String) {
        // onNode requires a single match, so the input must be the only editable field on screen.
        // Replacing the text also clears any earlier draft.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithContentDescription("Изпрати").performClick()
    }

    /** Clicks the message bubble that holds [text], scrolled into view. */
    private fun tapMessage(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
        compose.onNodeWithText(text, substring = true).performClick()
    }

    private fun option(label: String) {
        compose.onNodeWithText("Опции").performClick()
        compose.onNodeWithText(label).performClick()
    }

    private fun clipboardText() =
        app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun questionRunsTheAgentLoopSpendsPersistsAndClears() {
        openChat()
        ask(stock)
        waitText("Резултат от stock_report")
        compose.onNodeWithText("Кашкавал Витоша 400 г", substring = true).assertExists()
        // The cost of the first answer, used below to set a limit that is already exceeded.
        val spent = standIns.settings.spentUsd
        assertTrue(spent > 0)
        // A new start reads the chat back.
        assertTrue(ChatViewModel(app).messages.any { "Кашкавал Витоша 400 г" in it.text })

        // Half of the amount spent is below the total already spent. The next question must be
        // refused without any new spending.
        standIns.settings.spendLimitUsd = spent / 2
        ask("""expiring_lots {"object_id": 1}""")
        waitText("Достигнат е лимитът за AI разход")
        assertEquals(spent, standIns.settings.spentUsd, 0.0)
        // The refused question is not kept in the saved chat.
        assertTrue(ChatStore(app).load()!!.messages.none { it.text.startsWith("expiring_lots") })

        // Clearing asks for confirmation, and the second click confirms. Afterwards both the UI
        // and the stored file are empty.
        compose.onNodeWithContentDescription("Изчисти чата").performClick()
        compose.onNodeWithText("Изчисти").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Кашкавал Витоша 400 г", substring = true).assertDoesNotExist()
        assertNull(ChatStore(app).load())
    }

    @Test
    fun managerPostWaitsForConfirmOrCancel() {
        openChat()
        // A call after the write in the same reply still gets a tool result.
        ask("""manager_post {"path": "/api/manager/notes", "body_json": "{\"text\": \"бележка\"}"}""" + "\nlist_locations {}")
        waitText("AI иска да запише в базата")
        // Nothing reaches the database until the user confirms.
        assertEquals(0, standIns.query("SELECT ID FROM ReceivedWrites").length())
        compose.onNodeWithText("Потвърди запис").performClick()
        waitText("Резултат от manager_post")
        compose.onNodeWithText("Резултат от list_locations", substring = true).assertExists()
        compose.onNodeWithText("Записът е изпълнен.").assertExists()
        // The confirmed write arrives with its path and with the JSON body taken from body_json.
        val write = standIns.query("SELECT Path, Body FROM ReceivedWrites").getJSONObject(0)
        assertEquals("/api/manager/notes", write.getString("Path"))
        assertEquals("бележка", JSONObject(write.getString("Body")).getString("text"))

        ask("""manager_post {"path": "/api/manager/tasks", "body_json": "{}"}""")
        waitText("Потвърди запис")
        // Cancelling returns the refusal as the tool result. The single earlier write stays the
        // only row.
        compose.onNodeWithText("Отказ").performClick()
        waitText("Потребителят отказа записа")
        compose.onNodeWithText("Записът е отказан.").assertExists()
        assertEquals(1, standIns.query("SELECT ID FROM ReceivedWrites").length())
    }

    @Test
    fun messageActions() {
        // Granted up front so the mic button can start recognition.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        ask("здравей")
        waitText("Получих: „здравей“")
        // Voice input first: the snackbar of a copy would cover the mic button.
        compose.onNodeWithContentDescription("Гласово въвеждане").performClick()
        compose.runOnIdle {
            // Feeds a recognition result to the most recent recognizer. The phrase must then fill
            // the input field.
            Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("наличност сирене")) },
            )
        }
        compose.onNode(hasSetTextAction()).assert(hasText("наличност сирене"))
        // Both bubbles carry the action, so onLast picks the newest one, the answer.
        compose.onAllNodesWithContentDescription("Копирай съобщението").onLast().performClick()
        val answer = clipboardText()
        assertTrue(answer.startsWith("Получих: „здравей“"))
        compose.onAllNodesWithContentDescription("Прочети на глас").onLast().performClick()
        // The spoken text equals the copied one, so speech reads the whole answer.
        assertEquals(answer, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        compose.onNodeWithText("Избери").performClick()
        // Indices are taken once, and each toggle is re-queried by index, ticking both messages.
        compose.onAllNodes(isToggleable()).fetchSemanticsNodes().indices
            .forEach { compose.onAllNodes(isToggleable())[it].performClick() }
        compose.onNodeWithText("Избрани: 2").assertExists()
        option("Сподели (Viber, WhatsApp, имейл…)")
        // Skips any earlier started activities and takes the first chooser intent.
        val chooser = generateSequence { shadowOf(compose.activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text contains the question and ends with the answer under the FastBoss label.
        assertTrue(text.contains("здравей") && text.endsWith("FastBoss:\n$answer"))

        val resolver = shadowOf(app.contentResolver)
        val csv = ByteArrayOutputStream()
        // Robolectric's resolver gives the first row it inserts the id 1.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), 1), csv)
        option("Експорт CSV → Документи")
        waitText("CSV: Документи/FastBoss/")
        // The insert places the file under Documents/FastBoss. The CSV holds one sender;text line
        // per message.
        assertEquals("Documents/FastBoss", resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertTrue(csv.toString(Charsets.UTF_8).contains("\nFastBoss;$answer\n"))

        option("Копирай")
        // Copy from the options menu puts the same text on the clipboard as the share did.
        assertEquals(text, clipboardText())
    }

    @Test
    fun savesAnswersAsPersonalReports() {
        openChat()
        ask(stock)
        waitText("Резултат от stock_report")
        // A second answer, so the last save button belongs to expiring_lots.
        ask("""expiring_lots {"object_id": 2}""")
        waitText("Резултат от expiring_lots")
        val store = PersonalReportsStore(app)

        // The dialog's title field is found through its dialog ancestor, because the chat input
        // also accepts text.
        compose.onAllNodesWithContentDescription("Запиши като лична справка").onLast().performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Срокове Стара Загора")
        compose.onNodeWithText("Запиши").performClick()
        waitText("Записано в Лични справки: Срокове Стара Загора")
        val titled = store.list().single()
        assertEquals("Срокове Стара Загора", titled.title)
        // The tool call is stored with its arguments re-serialized compactly, without the space
        // typed in the question.
        assertEquals(listOf(SavedToolCall("expiring_lots", """{"object_id":2}""")), titled.tools)
        // A reports file that can't be read is kept, not rewritten from the empty list it reads as.
        val file = File(app.filesDir, "fastai_personal_reports.json")
        // Dropping the closing bracket makes the JSON unreadable.
        val broken = file.readText().dropLast(1)
        file.writeText(broken)
        compose.onAllNodesWithContentDescription("Запиши като лична справка").onLast().performClick()
        compose.onNodeWithText("Запиши").performClick()
        assertEquals(broken, file.readText())
        // Restores the file so the bulk save below appends to a readable list.
        file.writeText("$broken]")

        compose.onNodeWithText("Избери").performClick()
        // In selection mode, a tap toggles the message.
        tapMessage("Резултат от stock_report")
        tapMessage("Резултат от expiring_lots")
        option("Запиши в Лични справки")
        waitText("Записани 2 лични справки.")
        val reports = store.list().filter { it.id != titled.id }
        // Bulk-saved reports take the question text as their title.
        assertEquals(setOf(stock, """expiring_lots {"object_id": 2}"""), reports.map { it.title }.toSet())
        assertEquals(listOf(SavedToolCall("stock_report", """{"object_id":1}""")), reports.single { it.title == stock }.tools)
    }
}
