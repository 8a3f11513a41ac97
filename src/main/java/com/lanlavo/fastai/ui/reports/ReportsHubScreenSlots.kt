/*
 * Provides the reports hub's fixed UI pieces as lambdas stored once in an object: a semibold title
 * and a back icon for the top bar, plus lazy item bodies for two section headings and an
 * empty-list hint. Both headings use titleSmall and SemiBold, so they read as matching section
 * titles. The hint uses bodySmall in onSurfaceVariant, so it sits quieter than the headings.
 */
package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, capture-free composable lambdas used by the reports hub screen.
internal object ReportsHubScreenSlots {
    /**
     * Has no receiver, so it fits a plain composable slot such as a top app bar title.
     */
    internal val titleText: @Composable () -> Unit = {
        Text("\u0421\u043f\u0440\u0430\u0432\u043a\u0438", fontWeight = FontWeight.SemiBold)
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u041d\u0430\u0437\u0430\u0434")
    }

    internal val reportsHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u0421\u043f\u0440\u0430\u0432\u043a\u0438",
            modifier = Modifier.padding(bottom = 4.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
    }

    /**
     * The extra 12dp top padding, absent from the first heading, separates this second section
     * from the items listed above it.
     */
    internal val personalReportsHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u041b\u0438\u0447\u043d\u0438 \u0441\u043f\u0440\u0430\u0432\u043a\u0438",
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
    }

    /**
     * Has no padding of its own, so its indent comes from the list around it.
     */
    internal val noPersonalReportsHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u0417\u0430\u043f\u0430\u0437\u0435\u0442\u0435 AI \u0440\u0435\u0437\u0443\u043b\u0442\u0430\u0442 \u0441 \u0438\u043a\u043e\u043d\u0430\u0442\u0430 \u0437\u0430 \u0437\u0430\u043f\u0438\u0441 \u0432 \u0447\u0430\u0442\u0430 \u2014 \u0441\u043b\u0435\u0434\u0432\u0430\u0449\u0438\u044f \u043f\u044a\u0442 \u0441\u0435 \u0437\u0430\u0440\u0435\u0436\u0434\u0430 \u043e\u0442 \u041c\u0435\u043d\u0438\u0434\u0436\u044a\u0440\u0430 \u0431\u0435\u0437 \u0442\u043e\u043a\u0435\u043d\u0438.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
