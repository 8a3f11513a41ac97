package com.lanlavo.fastai.ui.settlement

import androidx.compose.runtime.MutableState
import com.lanlavo.fastai.ui.reports.SettlementPartnerOption

// Selecting a partner clears the id selection and keys the print by the partner's print name.
internal class PartnerClickAction(
    private val partner: SettlementPartnerOption,
    private val selectedPartnerIds: MutableState<Set<Int>>,
    private val selectedPrintKey: MutableState<String>
) : () -> Unit {
    /**
     * Any earlier id selection is dropped, so the print key alone marks the chosen partner.
     */
    override fun invoke() {
        selectedPartnerIds.value = emptySet()
        selectedPrintKey.value = partner.printName
    }
}
