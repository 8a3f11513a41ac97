/*
 * Draws one expandable stock row for each index, followed by a faint divider. Which rows are open
 * is tracked in a shared MutableState set of good ids. Lots and loading ids are read from the view
 * model, so both live outside the item.
 */
package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class StockTableRowItem(
    private val items: List<StockRow>,
    private val vm: ReportsViewModel,
    private val expandedGoodIds: MutableState<Set<Int>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // A row is open exactly when its good id is in the shared set, and a missing lots entry
        // means nothing is cached yet.
        val expanded = expandedGoodIds.value.contains(row.goodId)
        val lots = vm.stockLotsByGoodId[row.goodId]
        val loading = row.goodId in vm.stockLotsLoadingIds
        // A reload drops the cached lots, so a row that stays expanded fetches them again.
        if (expanded && lots == null) LaunchedEffect(Unit) { vm.loadStockLots(row.goodId) }
        // Toggles the row's expansion; lots are loaded only when expanding.
        val onToggle = remember(expanded, row, vm) {
            {
                // A new set is assigned rather than mutated so that the state write triggers
                // recomposition; for example, toggling id 3 on {3, 7} gives {7}.
                expandedGoodIds.value =
                    if (expanded) expandedGoodIds.value - row.goodId
                    else expandedGoodIds.value + row.goodId
                if (!expanded) vm.loadStockLots(row.goodId)
            }
        }
        scope.StockTableRowFastSale(row, expanded, lots, loading, onToggle)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
    }
}
