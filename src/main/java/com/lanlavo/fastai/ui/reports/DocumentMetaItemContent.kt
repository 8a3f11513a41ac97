/*
 * Builds the lazy item lambda that draws each indexed row as a DocMetaCard and passes the open
 * callback through unchanged.
 */
package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

fun DocumentMetaItemContent(
    items: List<DocMetaRow>,
    showCredit: Boolean,
    onOpenDoc: (Int, Int, String) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val row = items[index]
    DocMetaCard(
        row = row,
        isNegative = showCredit,
        onOpenDoc = onOpenDoc
    )
}
