/*
 * Steps ChatViewModel's spend UI through rising spending against a 1 USD limit in AppSettings,
 * calling refreshSpendUi after each change. It covers the status line, a 90 % snackbar shown once
 * and skipped on the init refresh, and a 95 % banner whose dismissal lasts only for that view
 * model.
 */
package com.lanlavo.fastai.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastai.data.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The 90 % snackbar and the 95 % banner of ChatViewModel.refreshSpendUi; the limit refusal is in ChatJobTest. */
@RunWith(AndroidJUnit4::class)
class SpendLimitTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val settings = AppSettings(app).apply { spendLimitUsd = 1.0 }

    @Test
    fun warnsOnceAt90AndShowsTheBannerAt95() {
        settings.spentUsd = 0.5
        val vm = ChatViewModel(app)
        // Spending shows four decimals and the limit two.
        assertEquals("Разход ~0.5000 / 1.00 USD", vm.statusLine)

        settings.spentUsd = 0.91
        vm.refreshSpendUi(fromInit = true)
        assertNull(vm.snackbar90)
        vm.refreshSpendUi()
        assertEquals("Използвани са ~91% от AI лимита (0.9100 / 1.00 USD).", vm.snackbar90)
        vm.dismissSnackbar90()
        // After dismissal the snackbar stays hidden at the same spend.
        vm.refreshSpendUi()
        assertNull(vm.snackbar90)

        settings.spentUsd = 0.96
        vm.refreshSpendUi()
        assertTrue(vm.banner95Visible)
        assertTrue(vm.banner95Text.startsWith("Внимание: използвани са ~96% от лимита"))
        vm.dismissBanner95()
        vm.refreshSpendUi()
        assertFalse(vm.banner95Visible)
        // A new start shows the banner again.
        assertTrue(ChatViewModel(app).banner95Visible)

        // A zero limit reads as no limit, so the status line drops the limit.
        settings.spendLimitUsd = 0.0
        vm.refreshSpendUi()
        assertEquals("Разход ~0.9600 USD (без лимит)", vm.statusLine)
    }
}
