/*
 * Holds three composable slot lambdas as fields of a singleton object, so each is built once and
 * every caller gets the same instance: two icons with escaped content descriptions and one text
 * label.
 */
package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas used by the personal report screen.
internal object PersonalReportScreenSlots {
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u041d\u0430\u0437\u0430\u0434")
    }

    /**
     * The RowScope receiver lets this lambda be passed as the content of a Material3 button, whose
     * content slot has that type.
     */
    internal val refreshText: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0431\u043d\u043e\u0432\u0438")
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "\u0418\u0437\u0442\u0440\u0438\u0439")
    }
}
