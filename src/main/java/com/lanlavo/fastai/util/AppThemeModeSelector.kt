/*
 * Shows a "Тема" title above a row of chips, one per AppThemeMode entry, and marks the chip equal
 * to selected. The selector holds no state: a click only reports the mode through onSelect. The
 * mark moves only when the caller stores that mode and passes it back as selected.
 */
package com.lanlavo.fastai.util

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Избор на тема: от устройството, тъмна или светла. */
@Composable
fun AppThemeModeSelector(selected: AppThemeMode, onSelect: (AppThemeMode) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Тема", fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppThemeMode.entries.forEach { mode ->
                FilterChip(
                    selected = mode == selected,
                    onClick = { onSelect(mode) },
                    label = { Text(mode.label) },
                )
            }
        }
    }
}
