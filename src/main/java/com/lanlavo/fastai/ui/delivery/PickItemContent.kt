/*
 * Draws one row of a lazy list of object picks, using the items, view model and color scheme fixed
 * at construction. Each call casts the entry at the index to DeliveryObjectPick and shows its name
 * as a full-width clickable text, followed by a divider. The row is highlighted when the pick's id
 * equals the view model's objectId. A tap runs a SelectObjectClick, which passes the pick to the
 * view model's selectObject.
 */
package com.lanlavo.fastai.ui.delivery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class PickItemContent {

    private val items: List<Any?>
    private val vm: DeliveryRequestViewModel
    private val colors: ColorScheme

    constructor(
        items: List<Any?>,
        vm: DeliveryRequestViewModel,
        colors: ColorScheme,
    ) {
        this.items = items
        this.vm = vm
        this.colors = colors
    }

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // Every entry reached here must be a DeliveryObjectPick, or the cast throws.
        val pick = items[i] as DeliveryObjectPick

        // The highlight follows whatever objectId the view model holds when this row is composed.
        val selected = pick.id == vm.objectId

        // Remembered per view model and pick, so one handler object is reused until either
        // changes.
        val onClick = remember(vm, pick) { SelectObjectClick(vm, pick) }

        Text(
            text = pick.name,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = onClick
                )
                .padding(horizontal = 4.dp, vertical = 10.dp),
            color = if (selected) colors.primary else colors.onSurface,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
        )
        HorizontalDivider()
    }
}
