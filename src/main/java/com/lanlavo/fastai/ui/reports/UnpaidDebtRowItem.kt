/*
 * Renders one unpaid-debt table row for each lazy-list index, with a 40%-opaque divider beneath
 * it, reading rows from a fixed list.
 */
package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class UnpaidDebtRowItem(
    private val items: List<UnpaidDebtRow>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        UnpaidDebtsTableRow(row)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
    }
}
