/*
 * Checks that settlementSignedAmount takes its sign from the operation type alone, and that
 * ReportsViewModel.settleSelectedBank refuses a bad selection with a message while leaving loading
 * false.
 */
package com.lanlavo.fastai.ui.reports

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettlementRulesTest {
    @Test
    fun signedAmountTakesTheSignFromTheOperationType() {
        // Types 27 and 1 come out negative and types 2 and 26 positive, whatever sign is passed
        // in, while 0.00005 under type 34 must come back as exactly 0.0.
        assertEquals(-8.34, settlementSignedAmount(27, 8.34), 0.0)
        assertEquals(-98.12, settlementSignedAmount(1, 98.12), 0.0)
        assertEquals(61.55, settlementSignedAmount(2, -61.55), 0.0)
        assertEquals(13.2, settlementSignedAmount(26, 13.2), 0.0)
        assertEquals(0.0, settlementSignedAmount(34, 0.00005), 0.0)
    }

    @Test
    fun settleSelectedBankRefusesAnEmptySelectionAndANonPositiveNet() {
        val vm = ReportsViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.settleSelectedBank(emptyList())
        assertEquals("Няма избрани документи.", vm.settleMessage)

        fun row(type: Int, amount: Double) = UnpaidDebtRow(1, "Алфа", "Алфа", 1, "", type, 1, amount, "", "", null)
        // A 150 sale and a 150 credit of type 27 net to zero, and zero counts as not positive.
        vm.settleSelectedBank(listOf(row(2, 150.0), row(27, -150.0)))
        assertEquals("Нетната сума трябва да е положителна (продажби/дебитни минус кредитни/сторно).", vm.settleMessage)
        assertFalse(vm.loading)
    }
}
