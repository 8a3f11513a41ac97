/*
 * Supplies the per-index row renderer for a lazy list of delivery lines.
 */
package com.lanlavo.fastai.ui.delivery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Entries that are not a DeliveryLine fail the cast, and RemoveLineClick is remembered per vm and
 * line pair.
 */
fun ItemContent(
    items: List<Any>,
    vm: DeliveryRequestViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val line = items[index] as DeliveryLine
    val actions = remember(vm, line) { RemoveLineClick(vm, line) }
    DeliveryLineCard(line, actions)
}
