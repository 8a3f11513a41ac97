/*
 * Launches MainActivity and walks the Home tiles, checking that each opens its screen and that
 * back returns to the parent. The standIns rule is outer to the compose rule, so it starts before
 * the activity launches and finishes after it. Tile enabled states follow the settings. At first
 * chat is disabled and delivery is enabled. After the channel status is applied with user 2, chat
 * turns on and delivery turns off. User 1 turns delivery back on.
 */
package com.lanlavo.fastai

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastai.data.ManagerApiClient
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

    /**
     * Uses onAllNodes, so no match gives false instead of throwing, and several matches are
     * accepted.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails with a timeout if the text is absent after 15 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shown(text) }

    /** Opens [tile] (or a button) and waits for [marker] with Home gone. */
    private fun open(tile: String, marker: String = tile) {
        compose.onNodeWithText(tile).performClick()
        // Also waits for "FastBoss" to disappear, so a marker that Home shows too cannot pass
        // before the screen changes.
        compose.waitUntil(15_000) { shown(marker) && !shown("FastBoss") }
    }

    private fun back(marker: String = "FastBoss") {
        // Sends back through the activity's dispatcher on its main thread, the same path a system
        // back takes.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(marker)
    }

    /** Home follows the Manager's user security, read in the background. */
    private fun deliveryTile(enabled: Boolean) = compose.waitUntil(15_000) {
        // Polls until a node has both the tile text and the wanted enabled state, since the state
        // changes only after the background read.
        compose.onAllNodes(hasText("Заявка за доставка") and if (enabled) isEnabled() else isNotEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun tilesOpenTheirScreensAndBackWalksToTheParent() {
        waitFor("FastBoss")
        compose.onNodeWithText("Чат с AI").assertIsNotEnabled()
        compose.onNodeWithText("Заявка за доставка").assertIsEnabled()
        standIns.settings.apply {
            applyChannelStatus(ManagerApiClient(this).status())
            // The Manager blocks delivery requests for user 2; the stored controls still allow them.
            cachedUserId = 2
        }

        open("Настройки", "Тест връзка")
        back()
        compose.onNodeWithText("Чат с AI").assertIsEnabled()
        deliveryTile(enabled = false)
        standIns.settings.cachedUserId = 1

        open("Чат с AI")
        back()
        deliveryTile(enabled = true)
        open("Заявка за доставка", "Избери обект")
        back()
        open("Банково уреждане")
        back()
        // Reports opens on its own screen. From there Deliveries is opened, and the two back steps
        // that follow return first to reports, then to Home.
        open("Справки", "Рекапитулация")
        open("Доставки")
        compose.onNodeWithText("Рекапитулация").assertDoesNotExist()
        back("Рекапитулация")
        back()
    }
}
