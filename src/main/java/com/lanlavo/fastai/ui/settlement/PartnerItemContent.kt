/*
 * Renders one entry of a lazy list of settlement partners, looked up by index in the list given at
 * construction. Tapping the entry runs a PartnerClickAction, which writes both shared state
 * holders so composables reading them recompose. Optional fields appear only when non-blank, and
 * the print name only when it differs from the company.
 */
package com.lanlavo.fastai.ui.settlement

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavo.fastai.ui.reports.SettlementPartnerOption

// One row of the partner list: name, optional print name and code / tax number / city, then a divider.
class PartnerItemContent(
    private val items: List<SettlementPartnerOption>,
    private val selectedPartnerIds: MutableState<Set<Int>>,
    private val selectedPrintKey: MutableState<String>
) {
    /**
     * Called for each lazy-list slot with that slot's index into items.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // elementAt throws if the index is outside items, so the list's item count must match
        // items.size.
        val partner = items.elementAt(index = index)
        // The click action is remembered per partner and reused until the row shows another
        // partner; clickable comes before padding, so the padded area is also tappable.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(partner) { PartnerClickAction(partner, selectedPartnerIds, selectedPrintKey) })
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.Start,
            content = {
                Text(
                    text = partner.displayName,
                    fontWeight = FontWeight.SemiBold
                )
                if (partner.company2.isNotBlank() && partner.company2 != partner.company) {
                    // Shown only when company2 has text and differs from company; for example,
                    // company "Alfa" with company2 "Alfa" shows nothing.
                    Text(
                        text = "Име за печат: ${partner.company2}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(space = 8.dp),
                    verticalAlignment = Alignment.Top,
                    content = {
                        if (partner.code.isNotBlank()) {
                            // Code, tax number and city share one row spaced 8 dp apart, and blank
                            // values leave no gap.
                            Text(
                                text = "Код:${partner.code}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        val tax = partner.bulstat.takeIf { !it.isNullOrBlank() } ?: partner.taxNo
                        if (!tax.isNullOrBlank()) {
                            // Bulstat is used when it has text; otherwise taxNo is used, and
                            // nothing is shown if both are null or blank.
                            Text(
                                text = tax,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        if (partner.city.isNotBlank()) {
                            Text(
                                text = partner.city,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                )
            }
        )
        // Drawn after the Column, so a divider sits below every row, including the last.
        HorizontalDivider()
    }
}
