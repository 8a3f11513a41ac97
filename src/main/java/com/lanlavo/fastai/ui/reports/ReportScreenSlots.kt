/*
 * Supplies the report screen's fixed pieces as lambdas stored once in an object: top bar icons, a
 * refresh label, and lazy-list item bodies for table headers and empty-state messages. The
 * LazyItemScope lambdas fit the item slots of a LazyColumn or LazyRow. Each header lambda emits a
 * row followed by a HorizontalDivider inside the same item, so the divider scrolls with its
 * header. No lambda reads state, so each one renders the same content on every call.
 */
package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Shared, capture-free composable lambdas used by the report screen.
internal object ReportScreenSlots {
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u041d\u0430\u0437\u0430\u0434")
    }

    internal val refreshText: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0431\u043d\u043e\u0432\u0438")
    }

    // Column header of the stock table
    internal val stockTableHeader: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This unweighted blank Text is measured first and keeps a fixed leading width (one
            // space in labelLarge plus 4dp); rows shown under this header need the same leading
            // width and weights, or their columns drift out of line.
            Text(
                " ",
                modifier = Modifier.padding(end = 4.dp),
                style = MaterialTheme.typography.labelLarge
            )
            // Weights 0.17, 0.36, 0.14, 0.08 and 0.15 sum to 0.90. Row shares the width left after
            // the blank cell in proportion, so this column gets 0.17/0.90, about 18.9%; for
            // example, about 57dp when 300dp is left.
            Text(
                "\u041a\u043e\u0434",
                modifier = Modifier.weight(0.17f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                "\u041d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435",
                modifier = Modifier.weight(0.36f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
            // End alignment right-aligns this numeric heading inside its cell, matching the other
            // end-aligned column after it.
            Text(
                "\u041a-\u0432\u043e",
                modifier = Modifier.weight(0.14f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                "\u041c",
                modifier = Modifier.weight(0.08f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                "\u0421\u0442\u043e\u0439\u043d.",
                modifier = Modifier.weight(0.15f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelMedium
            )
        }
        HorizontalDivider()
    }

    /**
     * Pads 16dp on every side, while the settlement empty message below pads only vertically, so
     * the two sit at different indents.
     */
    internal val noLotsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u041d\u044f\u043c\u0430 \u043f\u0430\u0440\u0442\u0438\u0434\u0438 \u0441 \u043d\u0430\u043b\u0438\u0447\u043d\u043e\u0441\u0442.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Emits ExpiringLotsColumnHeader and a divider together, so both share one lazy item.
     */
    internal val expiringLotsHeader: @Composable LazyItemScope.() -> Unit = {
        ExpiringLotsColumnHeader()
        HorizontalDivider()
    }

    internal val noSettlementRowsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u041d\u044f\u043c\u0430 \u0440\u0435\u0434\u043e\u0432\u0435 \u0437\u0430 \u043f\u0435\u0440\u0438\u043e\u0434\u0430.",
            modifier = Modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The four weights 0.22, 0.4, 0.22 and 0.16 add up to exactly 1.0. The pairs and the trailing
     * 2 are passed unchanged to ReportTableHeaderRow.
     */
    internal val unpaidDebtsHeader: @Composable LazyItemScope.() -> Unit = {
        ReportTableHeaderRow(
            listOf(
                "\u2116 / \u0414\u0430\u0442\u0430" to 0.22f,
                "\u041a\u043b\u0438\u0435\u043d\u0442" to 0.4f,
                "\u0421\u0430\u043b\u0434\u043e" to 0.22f,
                "\u0414\u043d\u0438" to 0.16f
            ),
            2
        )
        HorizontalDivider()
    }

    /**
     * Uses the same icon and escaped description as backIcon but is a separate instance, so
     * changing one does not affect the other slot.
     */
    internal val documentLinesBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u041d\u0430\u0437\u0430\u0434")
    }
}
