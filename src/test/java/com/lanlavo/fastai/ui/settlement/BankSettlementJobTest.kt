/*
 * Drives MainActivity end to end through bank settlement. It searches a client by name, then
 * replaces that search with a BULSTAT delivered as the result of a scanner activity. It then
 * chooses that client, selects one document and pays it. Finally it checks both the reloaded list
 * and the OpenAmount values read back through standIns with SQL.
 */
package com.lanlavo.fastai.ui.settlement

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastai.MainActivity
import com.lanlavo.fastai.StandIns
import com.lanlavo.fastai.ui.reports.formatEuro
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BankSettlementJobTest {
    private val standIns = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * standIns is the outer rule, so it is in place before the activity launches and outlives it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    /**
     * Polls for up to 15 seconds until a node showing exactly this text exists, or, with present
     * false, until none does; a timeout fails the test.
     */
    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Reads OpenAmount from the first Debts row for that operation type and document number.
     */
    private fun openAmount(type: Int, doc: Int): Double =
        standIns.query("SELECT OpenAmount FROM Debts WHERE OperType = $type AND Acct = $doc").getJSONObject(0).getDouble("OpenAmount")

    @Test
    fun searchScanPickAndSettleByBankTransfer() {
        waitFor("Банково уреждане")
        compose.onNodeWithText("Банково уреждане").performClick()
        compose.onNode(hasSetTextAction() and hasText("Търсене на клиент")).performTextInput("Алфа")
        waitFor("Алфа Трейд ЕООД")

        // The scanned BULSTAT of Делта replaces the typed search.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithContentDescription("Скенирай QR с БУЛСТАТ").performClick()
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        // Drains the activities started for a result until the ZXing SCAN intent turns up; first
        // throws if none was started.
        val scan = generateSequence { shadow.nextStartedActivityForResult }
            .first { it.intent.action == "com.google.zxing.client.android.SCAN" }.intent
        shadow.receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "203987654"))
        waitFor("Алфа Трейд ЕООД", present = false)
        waitFor("Делта Дистрибуция ЕООД")
        compose.onNodeWithText("Делта Дистрибуция ЕООД").performClick()

        // Its sales in both warehouses are listed; one is settled.
        waitFor("1007")
        // 1003 may lie outside what the scrollable list has composed, so the list is scrolled to
        // it before the click.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("1003"))
        compose.onNodeWithText("1003").performClick()
        compose.onNodeWithText("Избрано: ${formatEuro(77.2)}").assertExists()
        compose.onNodeWithText("Плати").performClick()
        // The list reloads without the paid document, under the message of the recorded transfer.
        waitFor("1003", present = false)
        waitFor("Разплащането е записано (банков превод). Нетно: ${formatEuro(77.2)}")
        compose.onNodeWithText("1007").assertExists()
        // The selection is cleared by the reload, so the running total drops back to zero.
        compose.onNodeWithText("Избрано: ${formatEuro(0.0)}").assertExists()

        // Only the paid document is closed: 1003 has nothing open while 1007 still has 69.52.
        assertEquals(0.0, openAmount(2, 1003), 0.001)
        assertEquals(69.52, openAmount(2, 1007), 0.001)
    }
}
