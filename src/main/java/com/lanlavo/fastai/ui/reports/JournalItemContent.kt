/*
 * Builds the lazy item lambda that draws the row at each index as a JournalReportCard.
 */
package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

fun JournalItemContent(
    items: List<JournalRow>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    JournalReportCard(items[index])
}
