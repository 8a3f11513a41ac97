/*
 * Keeps one plain text slot and two RowScope text slots as single instances in an object, reused
 * across recompositions; the RowScope pair fits button content slots.
 */
package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas used by the report filter bar.
internal object ReportFilterBarSlots {
    internal val warehouseLabel: @Composable () -> Unit = {
        Text("\u041e\u0431\u0435\u043a\u0442")
    }

    internal val okText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val dismissText: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043a\u0430\u0437")
    }
}
