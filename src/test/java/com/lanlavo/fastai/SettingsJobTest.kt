/*
 * Checks the settings screen against the servers StandIns starts, reading AppSettings back after
 * each action. openSettings runs before each test, after both rules: it waits for the home screen,
 * seeds a spent amount and the 90 warning flag, then opens Settings. The tests cover a QR scan and
 * typed fields, the spend reset, theme and delivery partner, and a connection test that leaves
 * chat enabled.
 */
package com.lanlavo.fastai

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.client.android.Intents
import com.lanlavo.fastai.data.ChatStore
import com.lanlavo.fastai.util.DeliveryRequestPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsJobTest {
    /**
     * Outer rule, so the settings point at the servers before MainActivity starts.
     */
    private val standIns = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    /**
     * A getter: each read builds AppSettings on the application context and sees the values stored
     * at that moment.
     */
    private val settings get() = standIns.settings

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Targets the one editable node carrying the label and replaces its whole content; onNode
     * fails when none or several match.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)

    /**
     * Substring match, scrolled into view before the click; it fails when more than one node
     * matches.
     */
    private fun click(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()

    @Before
    fun openSettings() {
        // Home must be up before the values are seeded, and the seeding must come before Settings
        // opens, whose spend line the tests then read.
        waitFor("FastBoss")
        settings.spentUsd = 1.2345
        settings.warned90 = true
        compose.onNodeWithText("Настройки").performClick()
        waitFor("Тест връзка")
    }

    @Test
    fun qrScanAndTypedFieldsAreSaved() {
        val activity = compose.activity
        // Camera granted up front so the scan button starts the scanner, whose intent is then read
        // from the shadow.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        click("Сканирай QR от Мениджъра")
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        // The scan result has the form FASTORDER|host|port; afterwards host and port must be taken
        // from it and the AI token emptied.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "FASTORDER|10.0.0.5|18702"))
        waitFor("IP и порт са приложени от QR. Чатът е изключен")
        assertEquals(listOf("10.0.0.5", "18702", ""), settings.run { listOf(managerHost, managerPort, managerAiToken) })

        // The typed values point back at the live Manager server, so later checks still reach it.
        val port = standIns.managerPort.toString()
        type("Manager IP / host", "localhost")
        type("Порт", port)
        type("AI токен (mgr_ai_…)", StandIns.TOKEN)
        type("OpenAI API key (sk-…)", "sk-typed")
        type("OpenAI модел", "gpt-4.1-mini")
        // A comma decimal must be saved as 2.5.
        type("Лимит (USD)", "2,5")
        // Saving returns home; managerBaseUrl must then join the typed host and port.
        click("Запази")
        waitFor("FastBoss")
        assertEquals(
            listOf("http://localhost:$port", StandIns.TOKEN, "sk-typed", "gpt-4.1-mini", 2.5),
            settings.run { listOf(managerBaseUrl(), managerAiToken, openAiApiKey, openAiModel, spendLimitUsd) },
        )
    }

    @Test
    fun themeSpendResetAndDeliveryPartner() {
        // The seeded 1.2345 is shown with four decimals.
        waitFor("Изразходвано: ~1.2345 USD")
        // Reset must zero the spend and clear warned90.
        click("Възстанови")
        waitFor("Изразходвано: ~0.0000 USD")
        assertEquals(0.0, settings.spentUsd, 0.0)
        assertFalse(settings.warned90)

        click("Тъмна")
        compose.onNodeWithText("Тъмна").assertIsSelected()
        assertEquals("dark", settings.themeModePref)

        // The search filters companies by the typed text; picking one must store its id 2 in
        // DeliveryRequestPreferences.
        type("Търсене по фирма", "бета")
        waitFor("Бета Маркет ООД")
        click("Бета Маркет ООД")
        waitFor("Партньор: Бета Маркет ООД")
        assertEquals(2, DeliveryRequestPreferences.partnerId(DeliveryRequestPreferences.prefs(compose.activity)))
    }

    @Test
    fun testConnectionShowsSummaryAndTurnsChatOn() {
        click("Тест връзка")
        waitFor("Връзката е ОК.")
        waitFor("(Няма валиден лиценз за това устройство.)") // the stand-in refuses the device licence
        waitFor("Канал ready=true")
        waitFor("Валиден лиценз до: —")
        waitFor("Обекти: Всички")
        waitFor("Потребител: Администратор")
        // After a successful connection test, chat on the home screen must be enabled.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("FastBoss")
        compose.onNodeWithText("Чат с AI").assertIsEnabled().performClick()
        // The first message after the test still puts the system prompt first.
        compose.onNode(hasSetTextAction()).performTextReplacement("здравей")
        compose.onNodeWithContentDescription("Изпрати").performClick()
        waitFor("Получих: „здравей“")
        // The stored conversation must still begin with the system message.
        assertEquals("system", ChatStore(compose.activity).load()!!.conversation.getJSONObject(0).getString("role"))
    }
}
