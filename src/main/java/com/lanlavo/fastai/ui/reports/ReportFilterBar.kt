/*
 * Lets the user pick the report's object and period. Each pick goes straight to the view model
 * through selectObject, updatePeriodMode or setPeriodDates, and the bar reads the vm fields back
 * to show the current choice. Two local flags drive the UI: menuOpen opens the object dropdown,
 * and pickDates shows the date range dialog. The dialog swaps between LocalDate and picker
 * milliseconds through DAY_MILLIS.
 */
package com.lanlavo.fastai.ui.reports

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * Milliseconds in one day (24 × 60 × 60 × 1000). For example, epoch day 19723 × 86_400_000 =
 * 1_704_067_200_000, and dividing that value by 86_400_000 gives 19723 again.
 */
private const val DAY_MILLIS = 86_400_000L

/**
 * Object picker and period chips of the reports. The chosen values go to the view model, whose
 * fields key the screens' reloads. showDefinedFilter = false hides the period, as showPeriod does;
 * showSalesCheckbox is taken from the settlement screen's calls and has no state behind it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportFilterBar(
    vm: ReportsViewModel,
    showDefinedFilter: Boolean = true,
    showSalesCheckbox: Boolean = false,
    showWarehousePicker: Boolean = true,
    showPeriod: Boolean = showDefinedFilter,
) {
    // Held with plain remember, so it resets when the bar leaves composition and is not kept
    // across a configuration change.
    var menuOpen by remember { mutableStateOf(false) }
    // Set by the PERIOD chip or by tapping the shown range. Cleared by confirm, by dismiss, or by
    // tapping outside the dialog.
    var pickDates by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (showWarehousePicker) {
            ExposedDropdownMenuBox(expanded = menuOpen, onExpandedChange = { menuOpen = it }) {
                // Shows the name of the warehouse whose id equals selectedObjectId. If no
                // warehouse matches, id 0 shows "Всички" and any other id shows its number, so an
                // unknown id 7 reads "Обект 7".
                OutlinedTextField(
                    value = vm.warehouses.firstOrNull { it.id == vm.selectedObjectId }?.name
                        ?: if (vm.selectedObjectId == 0) "Всички" else "Обект ${vm.selectedObjectId}",
                    onValueChange = {},
                    readOnly = true,
                    singleLine = true,
                    label = ReportFilterBarSlots.warehouseLabel,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuOpen) },
                    modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                )
                // Each item calls selectObject with its own id and then closes the menu. The list
                // holds only what vm.warehouses contains.
                ExposedDropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    vm.warehouses.forEach { w ->
                        DropdownMenuItem(
                            text = { Text(w.name) },
                            onClick = {
                                vm.selectObject(w.id)
                                menuOpen = false
                            },
                        )
                    }
                }
            }
        }
        if (showPeriod) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per ReportPeriodMode entry, in declaration order. Exactly the chip
                // equal to vm.periodMode is marked.
                ReportPeriodMode.entries.forEach { mode ->
                    FilterChip(
                        selected = vm.periodMode == mode,
                        // PERIOD is set only once dates are confirmed in the dialog.
                        onClick = { if (mode == ReportPeriodMode.PERIOD) pickDates = true else vm.updatePeriodMode(mode) },
                        label = { Text(mode.label) },
                    )
                }
            }
            // The range text is shown only in PERIOD mode. Tapping it reopens the dialog, seeded
            // with the current dates.
            if (vm.periodMode == ReportPeriodMode.PERIOD) {
                Text(
                    "${formatDisplayDate(vm.periodFrom.toString())} – ${formatDisplayDate(vm.periodTo.toString())}",
                    modifier = Modifier.clickable { pickDates = true },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
    // The picker state is created inside this branch, so it leaves composition when the dialog
    // closes. Each opening therefore starts again from the current vm.periodFrom and vm.periodTo.
    if (pickDates) {
        // The picker works in UTC milliseconds at midnight.
        val state = rememberDateRangePickerState(
            initialSelectedStartDateMillis = vm.periodFrom.toEpochDay() * DAY_MILLIS,
            initialSelectedEndDateMillis = vm.periodTo.toEpochDay() * DAY_MILLIS,
        )
        DatePickerDialog(
            onDismissRequest = { pickDates = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedStartDateMillis?.let { from ->
                            val to = state.selectedEndDateMillis ?: from
                            // If only a start date is picked, to falls back to from and the range
                            // is one day. If no start is picked, nothing is sent, but the dialog
                            // still closes. For example, 1_704_067_200_000 / 86_400_000 = 19723,
                            // the day passed to ofEpochDay.
                            vm.setPeriodDates(LocalDate.ofEpochDay(from / DAY_MILLIS), LocalDate.ofEpochDay(to / DAY_MILLIS))
                        }
                        pickDates = false
                    },
                    content = ReportFilterBarSlots.okText,
                )
            },
            dismissButton = {
                TextButton(onClick = { pickDates = false }, content = ReportFilterBarSlots.dismissText)
            },
        ) {
            // weight(1f) makes the picker take the space left in the dialog's column.
            DateRangePicker(state = state, modifier = Modifier.weight(1f))
        }
    }
}
