package com.lanlavo.fastai

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastai.data.ManagerApiClient
import com.lanlavo.fastai.util.OperationPermissions
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NavigationJobTest {
    private val standIns = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(15_000) { shown(text) }

    /** Opens [tile] (or a button) and waits for [marker] with Home gone. */
    private fun open(tile: String, marker: String = tile) {
        compose.onNodeWithText(tile).performClick()
        compose.waitUntil(15_000) { shown(marker) && !shown("FastBoss") }
    }

    private fun back(marker: String = "FastBoss") {
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(marker)
    }

    @Test
    fun tilesOpenTheirScreensAndBackWalksToTheParent() {
        waitFor("FastBoss")
        compose.onNodeWithText("Чат с AI").assertIsNotEnabled()
        compose.onNodeWithText("Заявка за доставка").assertIsEnabled()
        standIns.settings.apply {
            applyChannelStatus(ManagerApiClient(this).status())
            storeBlockedControls(listOf(OperationPermissions.CTRL_MANAGEMENT_REQUESTS))
        }

        open("Настройки", "Тест връзка")
        back()
        compose.onNodeWithText("Чат с AI").assertIsEnabled()
        compose.onNodeWithText("Заявка за доставка").assertIsNotEnabled()
        standIns.settings.storeBlockedControls(emptyList())

        open("Чат с AI")
        back()
        compose.onNodeWithText("Заявка за доставка").assertIsEnabled()
        open("Заявка за доставка", "Избери обект")
        back()
        open("Банково уреждане")
        back()
        open("Справки", "Рекапитулация")
        open("Доставки")
        compose.onNodeWithText("Рекапитулация").assertDoesNotExist()
        back("Рекапитулация")
        back()
    }
}
