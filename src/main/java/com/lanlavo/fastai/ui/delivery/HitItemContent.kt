/*
 * Draws one row of a lazy list of goods search hits. The items, view model and color scheme are
 * fixed at construction. Each call takes an index, casts that entry to DeliveryGoodHit, and shows
 * the hit's name and two prices in a padded column with a divider below. A tap on the row runs an
 * AddGoodClick, which passes the hit to the view model's addGood.
 */
package com.lanlavo.fastai.ui.delivery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class HitItemContent {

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
        // Every entry reached here must be a DeliveryGoodHit, or the cast throws
        // ClassCastException.
        val hit = items[i] as DeliveryGoodHit

        // Keyed on the view model and the hit, so the same handler object is kept across
        // recompositions and replaced only when either one changes.
        val onClick = remember(vm, hit) { AddGoodClick(vm, hit) }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = onClick
                )
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // Names longer than two lines are cut with an ellipsis.
            Text(
                text = hit.name,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Shows priceIn first and priceOut1 second, each formatted by money, in the muted
            // onSurfaceVariant color.
            Text(
                text = "Доставна: " +
                        money(hit.priceIn) +
                        "  ·  Продажна: " +
                        money(hit.priceOut1),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The divider sits after the column, so it is drawn without the column's padding and
        // outside the clickable area.
        HorizontalDivider()
    }
}
