/*
 * Holds shared composable lambdas that render fixed text labels in slots taking RowScope content.
 */
package com.lanlavo.fastai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MainActivitySlots {
    /**
     * Stored once as values, so every caller receives the same lambda instance.
     */
    internal val checkAgainText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = "Провери отново")
        }

    internal val settingsText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = "Настройки")
        }
}
