/*
 * Renders one settlement report card for each lazy-list index by looking up that row in a fixed
 * list.
 */
package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SettlementRowItem(
    private val items: List<SettlementRow>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val clientRow = items[index]
        SettlementReportCard(clientRow)
    }
}
