package com.lanlavo.fastai.ui.delivery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ItemContent(
    private val items: List<Any>,
    private val vm: DeliveryRequestViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if this item is not a DeliveryLine.
        val line = items[index] as DeliveryLine
        // Keyed on vm and line, so the actions object is rebuilt only when either changes.
        val actions = remember(vm, line) { DeliveryLineAction(vm, line) }
        DeliveryLineCard(line, actions)
    }
}
