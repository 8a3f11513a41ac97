package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas used by the report filter bar.
internal object `ComposableSingletons$ReportFilterBarKt` {
    /**
     * Plain () -> Unit with no scope, unlike the two RowScope lambdas below.
     */
    internal val `lambda$616074642`: @Composable () -> Unit = {
        Text("\u041e\u0431\u0435\u043a\u0442")
    }

    /**
     * This and the next lambda take RowScope, so each can fill a Row-based content slot.
     */
    internal val `lambda$1422746341`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val `lambda$_977887069`: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043a\u0430\u0437")
    }
}
