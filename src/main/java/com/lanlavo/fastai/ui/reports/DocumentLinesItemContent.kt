/*
 * Builds the lazy item lambda that draws the row at each index as a DocLineItemCardFastSale.
 */
package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

fun DocumentLinesItemContent(
    items: List<LineRow>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    DocLineItemCardFastSale(items[index])
}
