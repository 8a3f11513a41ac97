/*
 * Builds the lazy item lambda that draws each group's table rows, striped by index parity, with a
 * faint divider between groups.
 */
package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

fun ExpiringLotsItemContent(
    items: List<ExpiringLotsItemGroup>,
    groups: List<ExpiringLotsItemGroup>
): @Composable LazyItemScope.(Int) -> Unit = { pos ->
    val group = items[pos]
    ExpiringLotTableGroupRows(group = group, isEven = pos % 2 == 0)
    if (pos < groups.lastIndex) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f))
    }
}
