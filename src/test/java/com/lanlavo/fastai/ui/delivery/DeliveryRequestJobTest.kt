/*
 * Walks the delivery request screen through MainActivity with the channel ready and a supplier
 * partner preset. It picks an object, adds two goods through search, removes one, sets the other's
 * quantity and saves. It then checks the single operation row written to the StandIns database.
 * StandIns runs outside the Compose rule, so its settings exist when the activity starts.
 */
package com.lanlavo.fastai.ui.delivery

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastai.MainActivity
import com.lanlavo.fastai.StandIns
import com.lanlavo.fastai.data.ManagerApiClient
import com.lanlavo.fastai.util.DeliveryRequestPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DeliveryRequestJobTest {
    private val standIns = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)


    /**
     * Matches the full text, not a substring, and waits up to 15 s.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun addGood(query: String, name: String) {
        // The search field is picked by its text among the editable nodes.
        compose.onNode(hasSetTextAction() and hasText("Търсене на стока")).performTextInput(query)
        waitFor(name)
        compose.onNodeWithText(name).performClick()
    }

    @Test
    fun pickObjectAddEditRemoveLinesAndSubmit() {
        standIns.settings.applyChannelStatus(ManagerApiClient(standIns.settings).status())
        // The supplier default, as Settings stores it; Бета buys at its own price group.
        DeliveryRequestPreferences.setPartner(compose.activity, 2, "Бета Маркет ООД")
        waitFor("Заявка за доставка")
        compose.onNodeWithText("Заявка за доставка").performClick()
        compose.onNodeWithText("Избери обект").performClick()
        waitFor("Стара Загора 2")
        compose.onNodeWithText("Стара Загора 2").performClick()
        waitFor("Обект: Стара Загора 2")

        addGood("прясно", "Прясно мляко 3% 1 л")
        addGood("кафе", "Кафе мляно 250 г")
        waitFor("Редове (2)")
        // The clickable, non-editable sibling of the milk name is the control that removes that
        // line.
        compose.onNode(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasText("Прясно мляко 3% 1 л")))
            .performClick()
        waitFor("Редове (1)")
        // The coffee line shows the prices for this partner. The 5.99 is later stored as PriceOut.
        waitFor("Доставна: 4.10  ·  Продажна: 5.99")
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("Кафе мляно 250 г"))).performTextReplacement("3")

        compose.onNodeWithText("Запис").performClick()
        waitFor("Заявката е записана. Документ № 2")
        // Selects the saved request's lines by operation type 12 and Acct 2.
        val rows = standIns.query("SELECT ObjectID, PartnerID, GoodID, Qtty, PriceOut FROM Operations WHERE OperType = 12 AND Acct = 2")
        assertEquals(1, rows.length())
        val row = rows.getJSONObject(0)
        // Object 2, partner 2 and good 8. There is only one row because the milk line was removed.
        assertEquals(listOf(2, 2, 8), listOf(row.getInt("ObjectID"), row.getInt("PartnerID"), row.getInt("GoodID")))
        assertEquals(3.0, row.getDouble("Qtty"), 0.0)
        assertEquals(5.99, row.getDouble("PriceOut"), 0.0)
    }
}
